<img src="${Utils.getStarSrc(issue)}" alt="star" width="16" height="16"/> 
