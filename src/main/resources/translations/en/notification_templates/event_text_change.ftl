<div class="text-change"><b>${event.name}:</b> <@diff oldText=event.oldValue!"" newText=event.newValue!"" insStyle="background-color: #e6ffe6;" delStyle="background-color: #ffe6e6;"/></div>
