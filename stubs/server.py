#!/usr/bin/env python3
"""Stand-in for every outside server the app calls, as one local HTTPS server (stdlib only).

Replaces, chosen by the Host header:
  konto.example             account, sync and chat API under /api/konto (Sync.kt, Chat.kt, Devices.kt,
                            Suggest.kt, Events.kt); state is kept in memory in this process
  travel-data.example       /data.json      (DataRepo.update)   from stubs/files/data.json
  updates.example           /latest.json    (Updater.check)     from stubs/files/latest.json
  reisetexte.example        /kunde/<l>.json (KundeTexte.update) from stubs/files/kunde/, If-Modified-Since -> 304
  ovp.example, overpass-api.de, overpass.private.coffee
                            Overpass /api/interpreter, /api-na/interpreter (Places.kt): filters the own
                            places in stubs/places.json by the query's area; is_in() answers from its zones
  api.open-meteo.com, api.met.no
                            a forecast computed from lat/lon and date (WetterJetzt.kt)
  play-lh.googleusercontent.com
                            /<ic>=s<px>-rw: a generated PNG (Logos.kt)
PlaceTime's NTP (UDP to time.cloudflare.com:123) is not served: it times out, and the app falls back to
its own Overpass timezone query (Places.timezone), answered here.
Sign-in is a plain stand-in: any login code gets a new token and session; the code names the account, so
two devices that log in with the same code share one account.

Run:  python3 stubs/server.py [--port N]   (default 443, on 127.0.0.1; prints "ready <port>")
Stops on SIGTERM, or when stdin is a pipe and it closes (a parent process that dies takes it down).
The JVM finds it with -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/stubs.jks
-Djavax.net.ssl.trustStorePassword=stubpass. cert.pem/key.pem/stubs.jks were made once with
  openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 7300 -subj "/CN=reiseapps stubs" \
    -addext "subjectAltName=DNS:<each host in stubs/hosts>,..." -keyout key.pem -out cert.pem
  keytool -importcert -noprompt -alias stubs -file cert.pem -keystore stubs.jks -storetype JKS -storepass stubpass
"""
import datetime as dt, email.utils, hashlib, json, math, os, re, secrets, signal, ssl, stat, struct, sys
import threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
FILES = os.path.join(HERE, "files")
with open(os.path.join(HERE, "places.json"), encoding="utf-8") as f:
    OWN = json.load(f)

# ---------------------------------------------------------------- account + chat state (in memory)
LOCK = threading.Lock()
KONTEN = {}        # code -> {rev, daten, name, gesperrt}
SITZUNGEN = {}     # session id -> {id, konto, token, name, browser, system, art, angelegt, aktiv}
RAEUME = {}        # room id -> [message {id, konto, n, t, x, gemeldet: set of accounts, aus}]
MELDUNGEN, VORSCHLAEGE = [], []
DAY_MS = 24 * 3600 * 1000
KINDS = {"pride", "party", "fest", "xmas", "nye", "carn", "other"}
now_ms = lambda: int(time.time() * 1000)


class Fail(Exception):
    def __init__(self, code, fehler, **extra):
        super().__init__(fehler)
        self.code, self.body = code, dict(fehler=fehler, **extra)


def session(token):
    s = next((s for s in SITZUNGEN.values() if token and s["token"] == token), None)
    if s:
        s["aktiv"] = now_ms()
    return s


def sitzungen(me):
    return {"sitzungen": [dict(id=i, name=s["name"], browser=s["browser"], system=s["system"], art=s["art"],
                               dieses=s is me, aktiv=s["aktiv"], angelegt=s["angelegt"])
                          for i, s in SITZUNGEN.items() if s["konto"] == me["konto"]]}


def visible(raum):
    """Messages of a room from the last 24 hours that no report has hidden; older ones are dropped."""
    msgs = RAEUME.get(raum, [])
    msgs[:] = [m for m in msgs if m["t"] > now_ms() - DAY_MS]
    return [m for m in msgs if not m["aus"]]


def pride_rooms():
    """Room id -> pride, the same id the app computes (ChatRoom.id), from the served dataset."""
    out = {}
    with open(os.path.join(FILES, "data.json"), encoding="utf-8") as f:
        prides = json.load(f).get("prides", [])
    for p in prides:
        days = sorted(d for d in p.get("days", []) if len(d) == 10)
        start = days[0] if days else (p.get("start", "") if len(p.get("start", "")) == 10 else "")
        key = f'{p.get("name", "")}|{p.get("cc", "").upper()}|{start}'
        out[hashlib.sha256(key.encode()).hexdigest()[:16]] = p
    return out


def konto(method, path, query, body, token):
    """/api/konto/<path>: returns (status, json)."""
    me = session(token)
    if path == "app-token" and method == "POST":
        code, geraet = str(body.get("code", "")).strip(), body.get("geraet") or {}
        if not code or len(code) > 200:
            raise Fail(400, "Anmeldecode fehlt oder ist ungültig.")
        KONTEN.setdefault(code, dict(rev=0, daten=None, name="", gesperrt=False))
        sid, tok = secrets.token_hex(8), secrets.token_urlsafe(24)
        SITZUNGEN[sid] = dict(id=sid, konto=code, token=tok, name=str(geraet.get("name", ""))[:60], browser="",
                              system=str(geraet.get("system", ""))[:30], art="app", angelegt=now_ms(), aktiv=now_ms())
        return 200, {"token": tok}
    if path.startswith("chat/"):
        return chat(method, path[5:], query, body, me)
    if me is None:
        raise Fail(401, "Nicht angemeldet.")
    acc = KONTEN[me["konto"]]
    if path == "daten" and method == "GET":
        return 200, ({"rev": acc["rev"], "daten": acc["daten"]} if acc["daten"] is not None else {"rev": acc["rev"]})
    if path == "daten" and method == "PUT":
        if not isinstance(body.get("daten"), dict):
            raise Fail(400, "daten fehlt.")
        if body.get("rev") != acc["rev"]:
            raise Fail(409, "Die Daten wurden inzwischen geändert.", rev=acc["rev"])
        acc["daten"], acc["rev"] = body["daten"], acc["rev"] + 1
        return 200, {"rev": acc["rev"]}
    if path == "sitzungen" and method == "GET":
        return 200, sitzungen(me)
    if path == "sitzungen/abmelden" and method == "POST":
        sid = str(body.get("id", ""))
        if sid not in SITZUNGEN or SITZUNGEN[sid]["konto"] != me["konto"]:
            raise Fail(404, "Diese Sitzung gibt es nicht.")
        del SITZUNGEN[sid]
        return 200, sitzungen(me)
    if path == "abmelden" and method == "POST":
        del SITZUNGEN[me["id"]]
        return 200, {}
    raise Fail(404, "Unbekannte Adresse.")


def chat(method, path, query, body, me):
    acc = KONTEN[me["konto"]] if me else None
    if path == "raeume" and method == "GET":
        known, out = pride_rooms(), []
        for raum in list(RAEUME):
            msgs = visible(raum)
            if msgs:
                p = known.get(raum, {})
                r = dict(raum=raum, n=len(msgs), letzte=max(m["t"] for m in msgs))
                r.update({k: v for k, v in (("cc", p.get("cc", "").upper()), ("name", p.get("name")),
                                            ("stadt", p.get("city"))) if v})
                out.append(r)
        return 200, {"raeume": sorted(out, key=lambda r: -r["letzte"])}
    if path == "vorschlag" and method == "POST":
        return vorschlag(body, me)
    if path == "name" and method == "POST":
        if me is None:
            raise Fail(401, "Zum Schreiben bitte anmelden.")
        name = str(body.get("name", "")).strip()
        if not 2 <= len(name) <= 24:
            raise Fail(400, "Der Name muss 2 bis 24 Zeichen lang sein.")
        acc["name"] = name
        return 200, {"name": name}
    raum = query.get("r", [""])[0] if method == "GET" else str(body.get("raum", ""))
    if not re.fullmatch(r"[0-9a-f]{16}", raum):
        raise Fail(404, "Diesen Chatraum gibt es nicht.")
    if path == "raum" and method == "GET":
        mine = me["konto"] if me else None
        return 200, {"nachrichten": [dict(id=m["id"], n=m["n"], t=m["t"], x=m["x"], eigen=m["konto"] == mine,
                                          gemeldet=mine in m["gemeldet"]) for m in visible(raum)],
                     "ich": dict(angemeldet=me is not None, gesperrt=bool(acc and acc["gesperrt"]),
                                 name=acc["name"] if acc else "")}
    if method != "POST":
        raise Fail(405, "Methode nicht erlaubt.")
    if me is None:
        raise Fail(401, "Zum Schreiben bitte anmelden.")
    if path == "senden":
        text = str(body.get("text", "")).strip()
        if acc["gesperrt"]:
            raise Fail(403, "Dein Konto kann in den Chaträumen nicht mehr schreiben.")
        if not acc["name"]:
            raise Fail(400, "Bitte wähle zuerst einen Namen.", nameFehlt=True)
        if not 1 <= len(text) <= 500:
            raise Fail(400, "Die Nachricht muss 1 bis 500 Zeichen lang sein.")
        m = dict(id=secrets.token_hex(6), konto=me["konto"], n=acc["name"], t=now_ms(), x=text, gemeldet=set(), aus=False)
        RAEUME.setdefault(raum, []).append(m)
        return 200, {"nachricht": dict(id=m["id"], n=m["n"], t=m["t"], x=m["x"], eigen=True, gemeldet=False)}
    m = next((m for m in visible(raum) if m["id"] == str(body.get("id", ""))), None)
    if m is None:
        raise Fail(404, "Diese Nachricht gibt es nicht mehr.")
    if path == "loeschen":
        if m["konto"] != me["konto"]:
            raise Fail(403, "Du kannst nur eigene Nachrichten löschen.")
        RAEUME[raum].remove(m)
        return 200, {}
    if path == "melden":
        if m["konto"] == me["konto"]:
            raise Fail(400, "Eigene Nachrichten kannst du löschen statt melden.")
        m["gemeldet"].add(me["konto"])
        m["aus"] = True  # a report hides the message for everyone
        MELDUNGEN.append(dict(raum=raum, id=m["id"], von=me["konto"], grund=str(body.get("grund", ""))[:200], t=now_ms()))
        return 200, {"ausgeblendet": True}
    raise Fail(404, "Unbekannte Adresse.")


def vorschlag(b, me):
    """Checks a suggested event as the fields of Suggest.kt imply, then keeps it."""
    name, stadt, link = (str(b.get(k, "")).strip() for k in ("name", "stadt", "link"))
    tage = b.get("tage") if isinstance(b.get("tage"), list) else []
    if not (3 <= len(name) <= 100 and 2 <= len(stadt) <= 60):
        raise Fail(400, "Name und Stadt fehlen.")
    if b.get("art") not in KINDS:
        raise Fail(400, "Unbekannte Art.")
    try:
        if not 1 <= len(tage) <= 20 or any(dt.date.fromisoformat(t).isoformat() != t for t in tage):
            raise ValueError
    except (ValueError, TypeError):
        raise Fail(400, "Datum fehlt oder ist ungültig.")
    if len(link) > 300 or not re.fullmatch(r"https://\S+\.\S+", link):
        raise Fail(400, "Bitte einen Link zur Seite des Veranstalters (https://…) angeben.")
    if len(str(b.get("notiz", ""))) > 500:
        raise Fail(400, "Die Anmerkung ist zu lang.")
    VORSCHLAEGE.append(dict(b, von=me["konto"] if me else None, t=now_ms()))
    return 200, {"ok": True}


# ---------------------------------------------------------------- Overpass
AREA = r"\((?:(-?[\d.]+),(-?[\d.]+),(-?[\d.]+),(-?[\d.]+)|around:([\d.]+),(-?[\d.]+),(-?[\d.]+))\)"
STMT = re.compile(r'(nwr|node|way|rel|relation)\["([^"]+)"(?:="([^"]*)")?\]' + AREA)


def meters(lat1, lon1, lat2, lon2):
    p1, p2, dl = math.radians(lat1), math.radians(lat2), math.radians(lon2 - lon1)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))


def overpass(ql):
    if "[out:json]" not in ql.replace(" ", ""):
        raise Fail(400, "Error: this Overpass stand-in answers [out:json] queries only.")
    m = re.search(r"is_in\((-?[\d.]+),(-?[\d.]+)\)", ql)
    if m:  # areas around a point, as in Places.timezone
        lat, lon = float(m[1]), float(m[2])
        els = [dict(type="area", id=3600000000 + i, tags=z["tags"]) for i, z in enumerate(OWN["zones"])
               if z["bbox"][0] <= lat <= z["bbox"][2] and z["bbox"][1] <= lon <= z["bbox"][3]]
    else:  # union of nwr["key"(="value")](bbox | around:r,lat,lon) statements
        stmts = STMT.findall(ql)
        if not stmts:
            raise Fail(400, "Error: no statement this Overpass stand-in understands.")
        hits = {}
        for typ, key, val, s, w, n, e, r, alat, alon in stmts:
            for p in OWN["places"]:
                if (typ != "nwr" and not p["type"].startswith(typ[:3])) or key not in p["tags"] \
                        or (val and p["tags"][key] != val):
                    continue
                inside = (float(s) <= p["lat"] <= float(n) and float(w) <= p["lon"] <= float(e)) if s \
                    else meters(float(alat), float(alon), p["lat"], p["lon"]) <= float(r)
                if inside:
                    hits[(p["type"], p["id"])] = p
        out = re.search(r"out([^;]*);\s*$", ql.strip())
        opts = out[1] if out else ""
        limit = int(re.search(r"\d+", opts)[0]) if re.search(r"\d+", opts) else None
        els = []
        for p in list(hits.values())[:limit]:
            el = dict(type=p["type"], id=p["id"])
            if p["type"] == "node":
                el.update(lat=p["lat"], lon=p["lon"])
            elif "center" in opts:  # ways in places.json keep their centre in lat/lon
                el["center"] = dict(lat=p["lat"], lon=p["lon"])
            el["tags"] = p["tags"]
            els.append(el)
    return {"version": 0.6, "generator": "reiseapps Overpass stand-in",
            "osm3s": {"timestamp_osm_base": dt.datetime.now(dt.timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")},
            "elements": els}


# ---------------------------------------------------------------- weather, computed
def temp(lat, lon, t):
    """Air temperature: annual mean and seasonal swing from the latitude, daily swing from solar time."""
    doy = t.timetuple().tm_yday
    solar = (t.hour + t.minute / 60 + lon / 15) % 24
    season = math.cos(2 * math.pi * (doy - 196) / 365.25) * (1 if lat >= 0 else -1)
    return 27 - 0.33 * abs(lat) + min(0.2 * abs(lat), 15) * season + 4 * math.cos(2 * math.pi * (solar - 15) / 24)


def is_day(lat, lon, t):
    doy = t.timetuple().tm_yday
    decl = math.radians(23.44 * math.sin(2 * math.pi * (284 + doy) / 365))
    hour = math.radians(15 * ((t.hour + t.minute / 60 + lon / 15) % 24 - 12))
    la = math.radians(lat)
    return math.sin(la) * math.sin(decl) + math.cos(la) * math.cos(decl) * math.cos(hour) > 0


def day(lat, lon, d, off):
    """One local day: (code, rain probability, wind km/h, max, min); the weather follows from a hash of place and date."""
    h = hashlib.sha256(f"{lat:.2f},{lon:.2f},{d}".encode()).digest()
    p, wind = h[0] * 100 // 256, 4 + h[1] % 26
    start = dt.datetime(d.year, d.month, d.day, tzinfo=dt.timezone.utc) - dt.timedelta(hours=off)
    ts = [temp(lat, lon, start + dt.timedelta(hours=i)) for i in range(24)]
    hi, lo = max(ts), min(ts)
    code = 0 if p < 20 else 1 if p < 35 else 2 if p < 50 else 3 if p < 65 else 45 if p < 70 else \
        71 if hi <= 1 else 95 if p >= 92 and hi >= 18 else 80 if p < 80 else 61
    return code, p, wind, hi, lo


def coords(q, a, b):
    try:
        lat, lon = float(q[a][0]), float(q[b][0])
    except (KeyError, ValueError):
        lat = lon = 999
    if not (-90 <= lat <= 90 and -180 <= lon <= 180):
        raise Fail(400, "Latitude/longitude missing or out of range.")
    return lat, lon


def open_meteo(q):
    lat, lon = coords(q, "latitude", "longitude")
    off, now = round(lon / 15), dt.datetime.now(dt.timezone.utc)
    today = (now + dt.timedelta(hours=off)).date()
    n = q.get("forecast_days", ["7"])[0]
    n = max(1, min(16, int(n))) if n.isdigit() else 7
    days = [(today + dt.timedelta(days=i), day(lat, lon, today + dt.timedelta(days=i), off)) for i in range(n)]
    code, p, wind, _, _ = days[0][1]
    t = temp(lat, lon, now)
    cur = dict(temperature_2m=round(t, 1), apparent_temperature=round(t - wind * 0.05 - (p > 65) * 1.5, 1),
               weather_code=code, wind_speed_10m=float(wind), relative_humidity_2m=45 + p // 2,
               is_day=int(is_day(lat, lon, now)))
    daily = dict(weather_code=[x[0] for _, x in days], temperature_2m_max=[round(x[3], 1) for _, x in days],
                 temperature_2m_min=[round(x[4], 1) for _, x in days],
                 precipitation_probability_max=[x[1] for _, x in days])
    want_c = [v for v in q.get("current", [""])[0].split(",") if v]
    want_d = [v for v in q.get("daily", [""])[0].split(",") if v]
    bad = [v for v in want_c if v not in cur] + [v for v in want_d if v not in daily]
    if bad:
        raise Fail(400, f"Cannot initialize WeatherVariable from invalid String value {bad[0]}", error=True, reason=bad[0])
    out = {}
    if want_c:
        out["current"] = {k: cur[k] for k in want_c}
    if want_d:
        out["daily"] = dict(time=[d.isoformat() for d, _ in days], **{k: daily[k] for k in want_d})
    return out


SYM = {0: "clearsky", 1: "fair", 2: "partlycloudy", 3: "cloudy", 45: "fog", 61: "rain", 71: "snow", 80: "rainshowers",
       95: "rainandthunder"}


def met_no(q):
    lat, lon = coords(q, "lat", "lon")
    off = round(lon / 15)
    t0 = dt.datetime.now(dt.timezone.utc).replace(minute=0, second=0, microsecond=0)
    series = []
    for i in range(96):
        t = t0 + dt.timedelta(hours=i)
        code, p, wind, _, _ = day(lat, lon, (t + dt.timedelta(hours=off)).date(), off)
        sym = SYM[code] + (("_day" if is_day(lat, lon, t) else "_night") if code in (0, 1, 2, 80) else "")
        summary = {"summary": {"symbol_code": sym}}
        series.append({"time": t.strftime("%Y-%m-%dT%H:%M:%SZ"), "data": {
            "instant": {"details": {"air_temperature": round(temp(lat, lon, t), 1), "wind_speed": round(wind / 3.6, 1),
                                    "relative_humidity": float(45 + p // 2)}},
            "next_1_hours": summary, "next_6_hours": summary}})
    return {"properties": {"timeseries": series}}


# ---------------------------------------------------------------- logos
def png(ic, px):
    """A square logo: a colour from the id with a light disc in the middle."""
    h = hashlib.sha256(ic.encode()).digest()
    bg, fg, c, r2 = bytes(h[:3]), bytes(255 - (255 - v) // 4 for v in h[3:6]), (px - 1) / 2, (px * 0.3) ** 2
    raw = b"".join(b"\0" + b"".join(fg if (x - c) ** 2 + (y - c) ** 2 <= r2 else bg for x in range(px)) for y in range(px))
    chunk = lambda k, d: struct.pack(">I", len(d)) + k + d + struct.pack(">I", zlib.crc32(k + d))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", px, px, 8, 2, 0, 0, 0)) + \
        chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


# ---------------------------------------------------------------- HTTP
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    timeout = 60

    def send(self, code, body=b"", ctype="application/json; charset=utf-8", headers=()):
        if isinstance(body, (dict, list)):
            body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        for k, v in headers:
            self.send_header(k, v)
        if code != 304:
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if code != 304:
            self.wfile.write(body)

    def file(self, rel):
        """A file from stubs/files with Last-Modified; If-Modified-Since not older than the file gives 304."""
        path = os.path.join(FILES, rel)
        if not os.path.isfile(path):
            return self.send(404, {"fehler": "Nicht gefunden."})
        mtime = int(os.path.getmtime(path))
        lm = [("Last-Modified", email.utils.formatdate(mtime, usegmt=True))]
        try:
            ims = email.utils.parsedate_to_datetime(self.headers["If-Modified-Since"]).timestamp()
        except (TypeError, ValueError):
            ims = None
        if ims is not None and mtime <= ims:
            return self.send(304, headers=lm)
        with open(path, "rb") as f:
            self.send(200, f.read(), headers=lm)

    def route(self, method):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        url = urlsplit(self.path)
        path, q = url.path, parse_qs(url.query)
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        try:
            if host == "konto.example" and path.startswith("/api/konto/"):
                if self.headers.get("X-LAF") != "1":
                    raise Fail(403, "X-LAF fehlt.")
                try:
                    body = json.loads(raw or b"{}")
                    assert isinstance(body, dict)
                except (ValueError, AssertionError):
                    raise Fail(400, "Ungültiges JSON.")
                auth = self.headers.get("Authorization") or ""
                with LOCK:
                    code, out = konto(method, path[len("/api/konto/"):], q, body,
                                      auth[7:] if auth.startswith("Bearer ") else None)
                return self.send(code, out)
            if method == "GET" and (host, path) in (("travel-data.example", "/data.json"), ("updates.example", "/latest.json")):
                return self.file(path[1:])
            if method == "GET" and host == "reisetexte.example" and re.fullmatch(r"/kunde/[a-z]{2,3}\.json", path):
                return self.file(path[1:])
            if host in ("ovp.example", "overpass-api.de", "overpass.private.coffee") and method == "POST" and \
                    path in ("/api/interpreter", "/api-na/interpreter"):
                ql = parse_qs(raw.decode("utf-8")).get("data", [""])[0]
                return self.send(200, overpass(ql))
            if method == "GET" and host == "api.open-meteo.com" and path == "/v1/forecast":
                return self.send(200, open_meteo(q))
            if method == "GET" and host == "api.met.no" and path == "/weatherapi/locationforecast/2.0/compact":
                return self.send(200, met_no(q))
            m = re.fullmatch(r"/([A-Za-z0-9_/-]+?)(?:=s(\d+)(?:-rw)?)?", path)
            if method == "GET" and host == "play-lh.googleusercontent.com" and m:
                return self.send(200, png(m[1], max(16, min(512, int(m[2] or 512)))), "image/png")
            raise Fail(404, "Nicht gefunden.")
        except Fail as e:
            self.send(e.code, e.body)
        except Exception as e:  # a bug here answers 500 instead of dropping the connection
            self.log_error("error: %r", e)
            self.send(500, {"fehler": "Interner Fehler."})

    def do_GET(self): self.route("GET")
    def do_POST(self): self.route("POST")
    def do_PUT(self): self.route("PUT")


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def finish_request(self, request, client_address):
        # TLS handshake in the connection's own thread, so a slow client cannot stall accept().
        request.settimeout(30)
        try:
            tls = CTX.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError):
            return
        try:
            self.RequestHandlerClass(tls, client_address, self)
        finally:
            tls.close()


CTX = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
CTX.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))

if __name__ == "__main__":
    port = int(sys.argv[sys.argv.index("--port") + 1]) if "--port" in sys.argv else 443
    srv = Server(("127.0.0.1", port), Handler)
    stop = lambda *_: threading.Thread(target=srv.shutdown, daemon=True).start()
    signal.signal(signal.SIGTERM, stop)
    if stat.S_ISFIFO(os.fstat(0).st_mode):  # parent's pipe: its end means the parent is gone
        threading.Thread(target=lambda: (sys.stdin.buffer.read(), stop()), daemon=True).start()
    print(f"ready {srv.server_address[1]}", flush=True)
    srv.serve_forever()
    srv.server_close()
