// Loci page: reads everything from the app through the LafLoci bridge.
var D = JSON.parse(window.LafLoci ? LafLoci.daten() : "{}");
var T = D.i18n || {};
function tx(k, a) { return (T[k] || k).replace("{0}", a || ""); }
function el(tag, cls, text) { var e = document.createElement(tag); if (cls) e.className = cls; if (text) e.textContent = text; return e; }

var f = D.farben || {};
for (var k in f) document.documentElement.style.setProperty("--" + k, f[k]);
document.title = tx("titel");
document.getElementById("name").textContent = D.name || tx("titel");
document.getElementById("sub").textContent = D.stadt ? D.landName : "";
var zu = document.getElementById("zu");
zu.title = tx("schliessen");
zu.onclick = function () { if (window.LafLoci) LafLoci.zu(); };

// City apps first, then the country's; the same package or name only once.
var apps = [], seen = {};
((D.stadt && D.stadt.apps) || []).concat((D.land && D.land.apps) || []).forEach(function (a) {
  var key = a.pkg || a.name;
  if (!seen[key]) { seen[key] = true; apps.push(a); }
});
var kats = D.kats || {}, groups = {}, order = [];
apps.forEach(function (a) {
  var c = a.cat || "misc";
  if (!groups[c]) { groups[c] = []; order.push(c); }
  groups[c].push(a);
});
var liste = document.getElementById("liste");
liste.appendChild(el("h2", null, tx("apps", D.name || "")));
if (!apps.length) liste.appendChild(el("p", null, tx("leer")));
order.forEach(function (c) {
  liste.appendChild(el("h2", null, kats[c] || (c === "misc" ? tx("sonstiges") : c)));
  groups[c].forEach(function (a) {
    var row = el("a", "app");
    row.href = "#";
    row.appendChild(el("b", null, a.name));
    if (a.note) row.appendChild(el("small", null, a.note));
    row.onclick = function (ev) { ev.preventDefault(); if (window.LafLoci) LafLoci.app(a.pkg || "", a.name); };
    if (a.url && a.url.indexOf("https://") === 0) {
      var w = el("span", "web", "↗ " + tx("webseite"));
      w.onclick = function (ev) { ev.preventDefault(); ev.stopPropagation(); LafLoci.url(a.url); };
      row.appendChild(w);
    }
    liste.appendChild(row);
  });
});
