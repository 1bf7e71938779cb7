// JS side of jsbridge.JsBridge; JsBridge.injectScript fills in the injected object's name and the
// method table ("a.m1=Android.m2=...a.extraMethodStub=", last line). "a." methods go
// on the injected object, "Android." and "Unicom." ones on window.Android and window.Unicom. A call
// is sent to JsBridgeChromeClient.onJsPrompt through prompt() (or QQLiveJavaInterface, where an app
// adds one), and returns the bridge's answer {code, result} (void methods answer at once, null).
(function (name, table) {
  var roots = {a: window[name] = window[name] || {}};
  table.split("=").forEach(function (entry) {
    var dot = entry.indexOf(".");
    if (dot < 0) return;
    var prefix = entry.substring(0, dot), method = entry.substring(dot + 1);
    var root = roots[prefix] || (roots[prefix] = window[prefix] = window[prefix] || {});
    root[method] = function () {
      var types = [], args = [];
      for (var i = 0; i < arguments.length; i++) {
        var type = typeof arguments[i];
        types.push(type);
        args.push(type === "function" || type === "undefined" ? null : arguments[i]);
      }
      var call = JSON.stringify({method: method, types: types, args: args, from: "qqlive"});
      var answer = window.QQLiveJavaInterface ? QQLiveJavaInterface.invoke(call) : prompt(call);
      return answer ? JSON.parse(answer) : null;
    };
  });
})("${injectedName}", "${allFuncName}");
