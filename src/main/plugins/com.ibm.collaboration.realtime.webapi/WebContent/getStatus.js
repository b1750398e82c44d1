// Loads the web API of the client that runs on this machine.
var stwebapiBase = "http://localhost:<PORT>/stwebapi/";
var stwebapiSecureBase = "https://localhost:<SSLPORT>/stwebapi/";
function stwebapiLoad(callback) {
  var s = document.createElement("script");
  s.src = stwebapiBase + "listservices?callback=" + callback;
  document.getElementsByTagName("head")[0].appendChild(s);
}
