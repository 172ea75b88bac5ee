#!/usr/bin/env python3
"""Stand-in for the app's backend server (the real one cannot be had here).

Answers every API name the app calls at /api/<name>, taking parameters from the query string or a
form body, on the data of data.json beside it (cities, museums with floors, artworks, beacons and
news, a lite museum, an establishment, a walking path) and on what its users do, kept in memory:
accounts and access tokens, likes, check-ins, votes, push tokens, analytics, museum requests.
Answers are JSON objects {"body": ...}; errors are {"error": "..."} with a 4xx status, and
{"code": 55, ...} when the access token is unknown. It also serves the images, audio and web pages
that the data names (/media/img/<name>.png, /media/audio/<name>.wav, /media/user/<id>.jpg,
/pages/<name>.html), made here. Tours are never sold: isTourValid, validatePurchase and the ticket
check (scanPath) always refuse.

    python3 stubs/backend/server.py [--port 8765] [--min-version 1.0]
"""
import argparse
import base64
import hashlib
import json
import math
import os
import secrets
import struct
import threading
import wave
import zlib
import io
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
SESSION_EXPIRED = 55


class ApiError(Exception):
    def __init__(self, status, message, code=None):
        super().__init__(message)
        self.status, self.message, self.code = status, message, code


def distance_m(lat1, lng1, lat2, lng2):
    """Great-circle distance in metres."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lng2 - lng1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return round(2 * 6371000 * math.asin(math.sqrt(a)), 1)


def version_tuple(text):
    return tuple(int(p) if p.isdigit() else 0 for p in str(text).split("."))


class Backend:
    def __init__(self, data, min_version):
        self.data = data
        self.min_version = min_version
        self.lock = threading.Lock()
        self.users = {}        # id -> user dict
        self.tokens = {}       # access token -> user id
        self.votes = {}        # museum id -> {user id: vote}
        self.push_tokens = {}  # push token -> user id or None
        self.analytics = []
        self.requests = []
        self.resets = []
        self.museums = {m["id"]: m for m in data["museums"]}
        self.lites = {m["id"]: m for m in data["museums_lite"]}
        self.establishments = {e["id"]: e for e in data["establishments"]}
        self.categories = {c["id"]: c for c in data["categories"]}
        self.artworks = {a["id"]: (a, m) for m in data["museums"] for a in m["artworks"]}

    # ---- helpers -------------------------------------------------------------------------
    def user_of(self, p, required=True):
        user_id = self.tokens.get(p.get("access_token"))
        if user_id is None and required:
            raise ApiError(401, "Your session has expired: please log in again", SESSION_EXPIRED)
        return self.users.get(user_id)

    def new_token(self, user):
        token = secrets.token_hex(16)
        self.tokens[token] = user["id"]
        return token

    @staticmethod
    def where(p):
        try:
            lat, lng = float(p["latitude"]), float(p["longitude"])
        except (KeyError, ValueError):
            return None
        return None if lat == -1 and lng == -1 else (lat, lng)

    @staticmethod
    def page(items, p, default_take=20):
        skip, take = int(p.get("skip", 0)), int(p.get("take", default_take))
        return items[skip:skip + take]

    def museum_id(self, p, name="museum_id"):
        try:
            return int(p[name])
        except (KeyError, ValueError):
            raise ApiError(400, "Missing " + name)

    def near_items(self, lat, lng, skip_key, preview_key):
        items = []
        for kind, table, title in (("museum", self.museums, "title"), ("museum_lite", self.lites, "name"),
                                   ("establishment", self.establishments, "name")):
            for item in table.values():
                if (kind, item["id"]) == skip_key:
                    continue
                d = distance_m(lat, lng, item["latitude"], item["longitude"])
                if d <= 5000:
                    image = item.get("preview") or "{base}/media/img/museum_%d.png" % item["id"]
                    entry = {"id": item["id"], "name": item[title], "type": kind, "distance": d}
                    entry.update({"preview": image} if preview_key else {"images": {"app": image}})
                    items.append(entry)
        return sorted(items, key=lambda i: i["distance"])

    def rating(self, key, user):
        votes = self.votes.get(key, {})
        avg = round(sum(votes.values()) / len(votes), 2) if votes else 0
        return len(votes), avg, (votes.get(user["id"], -1) if user else -1)

    @staticmethod
    def museum_image(m):
        return {"app": "{base}/media/img/museum_%d.png" % m["id"]}

    def museum_summary(self, m, where):
        s = {"id": m["id"], "title": m["title"], "subtitle": m.get("subtitle", ""), "address": m["address"],
             "images": self.museum_image(m), "latitude": m["latitude"], "longitude": m["longitude"],
             **self.category_of(m), "type": "museum"}
        if where:
            s["distance"] = distance_m(where[0], where[1], m["latitude"], m["longitude"])
        return s

    def category_of(self, m):
        """The "categoria" entry of a museum; a museum without a category has none."""
        return {"categoria": self.categories[m["category_id"]]} if "category_id" in m else {}

    @staticmethod
    def artwork_out(a):
        out = {k: v for k, v in a.items()}
        out["images"] = {"app": "{base}/media/img/artwork_%d.png" % a["id"]}
        out["show_in_app"] = 1
        return out

    def path_out(self, path, where):
        out = {k: v for k, v in path.items() if k != "city_id"}
        out["tracks"] = [dict(t, path_id=path["id"]) for t in path["tracks"]]
        if where:
            first = path["tracks"][0]["trackpoints"][0]
            out["distance"] = distance_m(where[0], where[1], first["lat"], first["lng"])
        return out

    # ---- accounts ------------------------------------------------------------------------
    def api_register(self, p):
        email = p.get("email", "").strip().lower()
        if not email or not p.get("password"):
            raise ApiError(400, "E-mail and password are required")
        if any(u.get("email") == email for u in self.users.values()):
            raise ApiError(409, "This e-mail is already registered")
        user = self.add_user(email=email, password=p["password"], name=p.get("name", ""),
                             surname=p.get("surname", ""), gender=p.get("gender"),
                             birthdate=p.get("birthdate"), place=p.get("city"))
        if p.get("photo"):
            user["photo"] = base64.b64decode(p["photo"])
        return {}

    def add_user(self, **fields):
        user = dict(fields, id=len(self.users) + 1, liked_museums=[], liked_artworks=[], visited=[])
        self.users[user["id"]] = user
        return user

    def api_authenticate(self, p):
        if p.get("facebook_token") or p.get("gplus_token"):
            provider = "facebook" if p.get("facebook_token") else "google"
            account = p.get("facebook_token") or p.get("gplus_token")
            user = next((u for u in self.users.values() if u.get(provider) == account), None)
            if user is None:
                user = self.add_user(**{provider: account, "name": provider.capitalize() + " user", "surname": ""})
        else:
            email = p.get("email", "").strip().lower()
            user = next((u for u in self.users.values() if u.get("email") == email), None)
            if user is None or user.get("password") != p.get("password"):
                raise ApiError(401, "Wrong e-mail or password")
        return {"access_token": self.new_token(user)}

    def api_forgotPassword(self, p):
        email = p.get("email", "").strip().lower()
        if not any(u.get("email") == email for u in self.users.values()):
            raise ApiError(404, "No account has this e-mail")
        self.resets.append(email)
        return {"sent": True}

    def api_changePassword(self, p):
        user = self.user_of(p)
        if user.get("password") != p.get("old_password"):
            raise ApiError(400, "The old password is wrong")
        if len(p.get("new_password", "")) < 8:
            raise ApiError(400, "The new password is too short")
        user["password"] = p["new_password"]
        return {}

    def api_getProfile(self, p):
        user = self.user_of(p)
        liked = [self.museums[i] for i in user["liked_museums"]]
        voted = [self.museums[i] for i, v in self.votes.items() if isinstance(i, int) and user["id"] in v]
        artworks = []
        for a, m in (self.artworks[i] for i in user["liked_artworks"]):
            out = self.artwork_out(a)
            if "audio" in out:
                out["audioguide"] = out.pop("audio")
            out.update(museum_id=m["id"], museum_name=m["title"], artwork_code=a.get("code", 0),
                       SKU_inapp=m.get("SKU_inapp", ""))
            artworks.append(out)
        small = lambda m: {"id": m["id"], "title": m["title"], "subtitle": m.get("subtitle"),
                           "images": self.museum_image(m), "latitude": m["latitude"], "longitude": m["longitude"]}
        photo = "{base}/media/user/%d.jpg" % user["id"] if user.get("photo") else "{base}/media/img/avatar.png"
        return {"id": user["id"], "name": user.get("name", ""), "surname": user.get("surname", ""),
                "email": user.get("email", ""), "preview": photo, "preview_cover": "",
                "place": user.get("place") or "", "birthdate": user.get("birthdate") or "",
                "gender": user.get("gender") or "",
                "n_liked_museums": len(liked), "n_liked_artworks": len(artworks), "n_voted_museums": len(voted),
                "liked_museums_image": "{base}/media/img/profile_liked.png",
                "downloaded_image": "{base}/media/img/profile_downloaded.png",
                "voted_image": "{base}/media/img/profile_voted.png",
                "liked_artworks_image": "{base}/media/img/profile_artworks.png",
                "voted_museums": [small(m) for m in voted], "liked_museums": [small(m) for m in liked],
                "liked_artworks": artworks}

    # ---- app -----------------------------------------------------------------------------
    def api_checkAPIVersion(self, p):
        ok = version_tuple(p.get("app_version", "0")) >= version_tuple(self.min_version)
        body = {"version_ok": ok}
        if not ok:
            body["message_localized"] = "This version of the app is too old: please update it."
        return body

    def api_registerToken(self, p):
        if not p.get("token"):
            raise ApiError(400, "Missing token")
        user = self.user_of(p, required=False)
        self.push_tokens[p["token"]] = user["id"] if user else None
        return {}

    def api_unregisterToken(self, p):
        user = self.user_of(p, required=False)
        owner = user["id"] if user else None
        for token in [t for t, o in self.push_tokens.items() if o == owner]:
            del self.push_tokens[token]
        return {}

    def api_getPushTokens(self, p):
        """Not called by the app: lets a test see the push tokens kept for the logged-in user."""
        user = self.user_of(p)
        return [t for t, o in self.push_tokens.items() if o == user["id"]]

    def api_hasPushToken(self, p):
        """Not called by the app: lets a test see whether the server keeps a push token."""
        return {"registered": p.get("token") in self.push_tokens}

    def api_sendAnalytics(self, p):
        self.analytics.append({"museum_id": self.museum_id(p), "data": json.loads(p.get("data", "[]"))})
        return {}

    def api_getAnalytics(self, p):
        """Not an app API: lets a test read back the analytics kept for one museum."""
        return [a["data"] for a in self.analytics if a["museum_id"] == self.museum_id(p)]

    def api_requestMuseum(self, p):
        self.requests.append({"museum_id": self.museum_id(p), "device_id": p.get("device_id")})
        return {}

    # ---- places --------------------------------------------------------------------------
    def api_getHome(self, p):
        lead = self.home_lead(p)
        rows = []
        for c in self.data["cities"]:
            n = sum(1 for m in self.museums.values() if m["city_id"] == c["id"])
            rows.append({"id": c["id"], "title": c["title"], "subtitle": "%d museums" % n, "image": c["image"],
                         "latitude": c["latitude"], "longitude": c["longitude"]})
        where = self.where(p)
        if where:
            rows.sort(key=lambda r: distance_m(where[0], where[1], r["latitude"], r["longitude"]))
        return lead + self.page(rows, p, 10)

    def home_lead(self, p):
        """The first page of getHome starts with one featured row, three when the user's place is known:
        the app leaves these out when it counts the cities it has for the next page's skip."""
        if int(p.get("skip", 0)) != 0:
            return []
        return [dict(r) for r in self.data["home_featured"][:3 if self.where(p) else 1]]

    def api_getCityMuseums(self, p):
        where = self.where(p)
        city = self.museum_id(p, "city_id")
        items = [self.museum_summary(m, where) for m in self.museums.values() if m["city_id"] == city]
        if where:
            items.sort(key=lambda i: i["distance"])
        return self.page(items, p, 10)

    @staticmethod
    def box(p):
        try:
            return (float(p["latitudeSW"]), float(p["longitudeSW"]), float(p["latitudeNE"]), float(p["longitudeNE"]))
        except (KeyError, ValueError):
            raise ApiError(400, "Missing map box")

    @staticmethod
    def inside(box, lat, lng):
        return box[0] <= lat <= box[2] and box[1] <= lng <= box[3]

    def api_getAroundMuseums(self, p):
        box, where = self.box(p), self.where(p)
        return [self.museum_summary(m, where) for m in self.museums.values()
                if self.inside(box, m["latitude"], m["longitude"])]

    def api_getAroundPaths(self, p):
        box, where = self.box(p), self.where(p)
        return [self.path_out(path, where) for path in self.data["paths"]
                if any(self.inside(box, tp["lat"], tp["lng"]) for t in path["tracks"] for tp in t["trackpoints"])]

    def api_getPath(self, p):
        path_id = self.museum_id(p, "id")
        path = next((x for x in self.data["paths"] if x["id"] == path_id), None)
        if path is None:
            raise ApiError(404, "No such path")
        out = self.path_out(path, self.where(p))
        if p.get("lite") == "true":
            out["tracks"] = [{k: v for k, v in t.items() if k != "trackpoints"} for t in out["tracks"]]
        return [out]

    def api_search(self, p):
        q = p.get("query", "").strip().lower()
        if not q:
            raise ApiError(400, "Missing query")
        where = self.where(p)
        poi = []
        for m in self.museums.values():
            if q in (m["title"] + " " + m.get("subtitle", "") + " " + m["address"]).lower():
                poi.append(self.museum_summary(m, where))
        for kind, table in (("museum_lite", self.lites), ("establishment", self.establishments)):
            for item in table.values():
                if q in (item["name"] + " " + item["address"]).lower():
                    hit = {"id": item["id"], "title": item["name"], "subtitle": item["address"], "type": kind,
                           "images": {"app": item["preview"]}, "latitude": item["latitude"], "longitude": item["longitude"]}
                    if where:
                        hit["distance"] = distance_m(where[0], where[1], item["latitude"], item["longitude"])
                    poi.append(hit)
        cities = [{"id": c["id"], "title": c["title"], "subtitle": self.city_subtitle(c), "image": c["image"],
                   "latitude": c["latitude"], "longitude": c["longitude"], "type": "city"}
                  for c in self.data["cities"] if q in c["title"].lower()]
        return {"poi": self.page(poi, p), "cities": cities}

    def city_subtitle(self, c):
        return "%d museums" % sum(1 for m in self.museums.values() if m["city_id"] == c["id"])

    def api_getMuseum(self, p):
        m = self.museums.get(self.museum_id(p))
        if m is None:
            raise ApiError(404, "No such museum")
        user = self.user_of(p, required=False)
        count, avg, mine = self.rating(m["id"], user)
        body = {"id": m["id"], "title": m["title"], "subtitle": m.get("subtitle"), "images": self.museum_image(m),
                "website": m.get("website"), "SKU_inapp": m["SKU_inapp"], "description": m.get("description", []),
                "plant": m.get("plant"),
                "contact": {"address": m["address"], "latitude": m["latitude"], "longitude": m["longitude"],
                            "phones": m.get("phones", []), "emails": m.get("emails", []), "services": m.get("services", [])},
                **self.category_of(m), "socials": m.get("socials"),
                "artworks": [self.artwork_out(a) for a in m["artworks"]], "beacons": m["beacons"],
                "news": [dict(n, images={"app": "{base}/media/img/news_%d.png" % n["id"]}) for n in m["news"]],
                "isValid": False, "vote_count": count, "rating": avg, "vote": mine,
                "open_time": m.get("open_time"),
                "near_items": self.near_items(m["latitude"], m["longitude"], ("museum", m["id"]), False),
                "visited": bool(user and m["id"] in user["visited"]), "updated_at": m["updated_at"]}
        # what a museum lacks is left out, not sent as null
        return {k: v for k, v in body.items() if v is not None}

    def place(self, table, kind, p, name):
        item = table.get(self.museum_id(p, name))
        if item is None:
            raise ApiError(404, "No such place")
        user = self.user_of(p, required=False)
        count, avg, mine = self.rating((kind, item["id"]), user)
        out = {k: v for k, v in item.items() if k not in ("city_id", "category_id")}
        out.update(n_votes=count, avg_vote=avg, vote=mine,
                   near_items=self.near_items(item["latitude"], item["longitude"], (kind, item["id"]), True),
                   visited=bool(user and (kind, item["id"]) in user["visited"]))
        if "category_id" in item:
            out["categoria"] = self.categories[item["category_id"]]
        return out

    def invitations(self, p):
        asked = [r for r in self.requests if r["museum_id"] == self.museum_id(p)]
        return {"invitations": len(asked), "invited": any(r["device_id"] == p.get("device_id") for r in asked)}

    def api_getMuseumLite(self, p):
        body = self.place(self.lites, "museum_lite", p, "museum_id")
        body.update(self.invitations(p))
        return {"body": body, "museum": body}

    def api_getEstablishment(self, p):
        body = self.place(self.establishments, "establishment", p, "establishment_id")
        return {"body": body, "establishment": body}

    # ---- what a user does ----------------------------------------------------------------
    def api_setLike(self, p, like=True):
        user = self.user_of(p)
        if p.get("artwork_id"):
            key, ids, table = "liked_artworks", int(p["artwork_id"]), self.artworks
        else:
            key, ids, table = "liked_museums", self.museum_id(p), self.museums
        if ids not in table:
            raise ApiError(404, "Not found")
        if like and ids not in user[key]:
            user[key].append(ids)
        if not like and ids in user[key]:
            user[key].remove(ids)
        return {}

    def api_unsetLike(self, p):
        return self.api_setLike(p, False)

    def api_setVisited(self, p, visited=True):
        user = self.user_of(p)
        mid = self.museum_id(p)
        key = mid if p.get("type", "museum") == "museum" else (p["type"], mid)
        if visited and key not in user["visited"]:
            user["visited"].append(key)
        if not visited and key in user["visited"]:
            user["visited"].remove(key)
        return {}

    def api_unsetVisited(self, p):
        return self.api_setVisited(p, False)

    def api_setVote(self, p):
        user = self.user_of(p)
        key = self.museum_id(p) if "museum_id" in p else ("establishment", self.museum_id(p, "establishment_id"))
        vote = float(p.get("vote", "0"))
        if not 1 <= vote <= 5:
            raise ApiError(400, "A vote is from 1 to 5")
        self.votes.setdefault(key, {})[user["id"]] = vote
        count, avg, mine = self.rating(key, user)
        return {"vote_count": count, "rating": avg, "vote": mine}

    # ---- tours: nothing is ever sold -------------------------------------------------------
    def api_isTourValid(self, p):
        self.user_of(p)
        return {"body": {"isValid": False}, "isValid": False}

    def api_validatePurchase(self, p):
        return {"error": "This purchase could not be validated"}

    def api_scanPath(self, p):
        return {"error": "This ticket is not valid"}

    def call(self, name, p):
        method = getattr(self, "api_" + name, None)
        if method is None:
            raise ApiError(404, "Unknown API " + name)
        with self.lock:
            out = method(p)
        return out if isinstance(out, dict) and ("body" in out or "error" in out) else {"body": out}


def png(name, size=96):
    """A plain square of one colour, taken from the name."""
    r, g, b = hashlib.md5(name.encode()).digest()[:3]
    raw = b"".join(b"\0" + bytes((r, g, b)) * size for _ in range(size))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def wav(seconds=3, rate=8000, freq=440):
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * freq * i / rate)))
                               for i in range(seconds * rate)))
    return out.getvalue()


def make_handler(backend):
    class Handler(BaseHTTPRequestHandler):
        def base(self):
            return "http://%s" % self.headers.get("Host", "127.0.0.1")

        def send(self, status, body, kind="application/json"):
            if kind == "application/json":
                body = json.dumps(body).replace("{base}", self.base()).encode()
            self.send_response(status)
            self.send_header("Content-Type", kind)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def handle_any(self, form):
            url = urlparse(self.path)
            parts = url.path.strip("/").split("/")
            if parts[0] == "api" and len(parts) == 2:
                p = {k: v[-1] for k, v in parse_qs(url.query).items()}
                p.update({k: v[-1] for k, v in parse_qs(form).items()})
                try:
                    return self.send(200, backend.call(parts[1], p))
                except ApiError as e:
                    return self.send(e.status, {"error": e.message, **({"code": e.code} if e.code else {})})
            if parts[:2] == ["media", "img"] and len(parts) == 3:
                return self.send(200, png(parts[2]), "image/png")
            if parts[:2] == ["media", "audio"] and len(parts) == 3:
                return self.send(200, wav(), "audio/wav")
            if parts[:2] == ["media", "user"] and len(parts) == 3:
                user = backend.users.get(int(parts[2].split(".")[0]) if parts[2].split(".")[0].isdigit() else -1)
                if user and user.get("photo"):
                    return self.send(200, user["photo"], "image/jpeg")
            if parts[0] == "pages" and len(parts) == 2:
                title = parts[1].rsplit(".", 1)[0]
                return self.send(200, ("<html><head><title>%s</title></head><body><h1>%s</h1>"
                                       "<p>A page served by the backend stand-in.</p></body></html>" % (title, title)).encode(),
                                 "text/html")
            self.send(404, {"error": "Not found"})

        def do_GET(self):
            self.handle_any("")

        def do_POST(self):
            length = int(self.headers.get("Content-Length", 0))
            self.handle_any(self.rfile.read(length).decode("utf-8"))

        def log_message(self, fmt, *args):
            print("backend: " + fmt % args, flush=True)

    return Handler


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--data", default=os.path.join(HERE, "data.json"))
    ap.add_argument("--min-version", default="1.0", help="oldest app version that checkAPIVersion accepts")
    args = ap.parse_args()
    with open(args.data) as f:
        backend = Backend(json.load(f), args.min_version)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(backend))
    print("backend stand-in on http://127.0.0.1:%d/api/" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
