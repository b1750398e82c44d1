// Used by the services list: puts a form's path-info field into its URL before sending it.
function appendPathInfo(id) {
  var form = document.getElementById(id);
  var action = form.action;
  var inputs = form.getElementsByTagName("input");
  for (var i = 0; i < inputs.length; i++) {
    if (inputs[i].className == "pathInfo" && inputs[i].value) action += "/" + encodeURIComponent(inputs[i].value);
  }
  form.action = action;
  form.submit();
}
