<h3><#include "issue_star.ftl"><#include "issue_id_summary.ftl"></h3>
