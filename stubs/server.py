#!/usr/bin/env python3
# Stand-in for the Privetor backend, for tests and local runs; in memory (everything is lost on exit).
# One HTTPS socket serves three hosts, routed by the Host header: api.dev.example (the /v1 API and
# the /dev helpers), api.dev.app-updates.example (the update manifest) and api.service.example (the APK).
# Python standard library only. See stubs/README.md.
import argparse, hashlib, hmac, json, os, re, secrets, shutil, socket, ssl, sys, threading, time, traceback, uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

API, UPDATES, FILES = "api.dev.example", "api.dev.app-updates.example", "api.service.example"
CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
DEFAULTS = {"minVersionCode": 0, "accessTtl": 600, "ringSeconds": 30}
MAX_WAIT, CRASH_LIMIT, BODY_LIMIT = 25, 15360, 1 << 20
LOCK = threading.Condition()  # guards all state below; long polls wait on it
SEQ = [0]  # event counter; survives /dev/reset so cursors held by clients stay meaningful
ARGS = None

class Db:
    def __init__(self):
        self.config = dict(DEFAULTS)
        self.accounts = {}     # id -> account
        self.sessions = {}     # id -> session
        self.access = {}       # access token -> (session id, expiry)
        self.refresh = {}      # current refresh token -> session id
        self.spent = {}        # rotated-out or ended refresh token -> session id
        self.invitations = {}  # code -> {"by", "usedBy"}
        self.challenges = {}   # id -> {"kind", "email", "code", "tries", "at", ...}
        self.outbox = {}       # email -> [codes], newest last
        self.contacts = {}     # owner id -> {person id: {"name", "favorite"}}
        self.blocks = {}       # owner id -> set of person ids
        self.calls = {}        # id -> call, in creation order
        self.events = {}       # user id -> [(seq, event)]
        self.keys = {}         # call id -> {user id: key offer}
        self.crashes = []
        self.failures = {}     # email -> [times of failed logins]

DB = Db()

class Fail(Exception):
    def __init__(self, status, code, reason=None, device=None):
        super().__init__(code)
        self.status, self.code, self.reason, self.device = status, code, reason, device

def iso(t):
    if t is None: return None
    d = datetime.fromtimestamp(t, timezone.utc)
    return d.strftime("%Y-%m-%dT%H:%M:%S.") + f"{d.microsecond // 1000:03d}Z"

# ---- input validation ----

def text(b, key, lo=1, hi=200, optional=False, strip=True):
    v = b.get(key)
    if v is None and optional: return None
    if not isinstance(v, str) or not lo <= len(v.strip() if strip else v) <= hi:
        raise Fail(400, "invalid_request", key)
    return v.strip() if strip else v

def flag(b, key, optional=False):
    v = b.get(key)
    if v is None and optional: return None
    if not isinstance(v, bool): raise Fail(400, "invalid_request", key)
    return v

def email_of(b):
    e = text(b, "email", 3, 254).lower()
    if not re.fullmatch(r"[^@\s]+@[^@\s]+", e): raise Fail(400, "invalid_request", "email")
    return e

def int_param(q, key, default):
    v = q.get(key, [""])[0]
    if v == "": return default
    if not re.fullmatch(r"\d{1,12}", v): raise Fail(400, "invalid_request", key)
    return int(v)

# ---- accounts and sessions ----

def new_code(taken):
    while True:
        c = "".join(secrets.choice(CODE_CHARS) for _ in range(6))
        if c not in taken: return c

def hash_pw(pw, salt=None):
    salt = salt or os.urandom(16)
    return salt, hashlib.pbkdf2_hmac("sha256", pw.encode(), salt, 20000)

def check_pw(a, pw):
    return a["pw"] is not None and hmac.compare_digest(hash_pw(pw, a["pw"][0])[1], a["pw"][1])

def find_email(email):
    return next((a for a in DB.accounts.values() if a["email"] == email and not a["deleted"]), None)

def make_account(email, name, password):
    if find_email(email): raise Fail(409, "conflict", "email_taken")
    taken = {a["publicId"] for a in DB.accounts.values()}
    while (pid := str(100_000_000 + secrets.randbelow(900_000_000))) in taken:
        pass
    a = {"id": str(uuid.uuid4()), "email": email, "name": name, "pw": hash_pw(password) if password else None,
         "publicId": pid, "inviteCode": new_code({x["inviteCode"] for x in DB.accounts.values()}),
         "token": secrets.token_hex(16), "emailVerified": True, "onlyContacts": False, "deleted": False}
    DB.accounts[a["id"]] = a
    return a

def live(uid):
    return any(s["userId"] == uid and not s["ended"] for s in DB.sessions.values())

def issue(s):
    s["refresh"] = secrets.token_urlsafe(32)
    DB.refresh[s["refresh"]] = s["id"]
    access = secrets.token_urlsafe(32)
    DB.access[access] = (s["id"], time.time() + DB.config["accessTtl"])
    return {"refreshToken": s["refresh"], "accessToken": access, "userId": s["userId"], "sessionId": s["id"]}

def sign_in(a, device_id, device_name):
    new = {"id": str(uuid.uuid4()), "userId": a["id"], "deviceId": device_id, "ended": None, "by": None, "push": None}
    DB.sessions[new["id"]] = new  # added first, so the account's ringing calls are not orphaned below
    for s in list(DB.sessions.values()):
        if s["userId"] == a["id"] and not s["ended"] and s is not new:
            end_session(s, "replaced", device_name)
    return issue(new)

def end_session(s, reason, device=None):
    """Ends a session (logout, replaced, deleted, refresh_reused) and the calls it takes part in."""
    if s["ended"]:
        return
    s["ended"], s["by"] = reason, device
    LOCK.notify_all()  # wakes this session's long polls, which then answer 401
    if DB.refresh.pop(s["refresh"], None):
        DB.spent[s["refresh"]] = s["id"]
    for c in list(DB.calls.values()):
        if c["state"] == "ended": continue
        mine = s["id"] in (c["callerSid"], c["calleeSid"])
        # A ringing call has no callee session yet: it ends when the callee has none left.
        orphan = c["state"] == "ringing" and c["callee"] == s["userId"] and not live(s["userId"])
        if mine or orphan:
            finish(c, "session_ended")

def authenticate(req):
    h = req.headers.get("Authorization", "")
    token = h[7:].strip() if h[:7].lower() == "bearer " else ""
    sid, expiry = DB.access.get(token, (None, 0))
    s = DB.sessions.get(sid)
    if s is None: raise Fail(401, "unauthorized")
    if s["ended"]: raise Fail(401, "invalid_session", s["ended"], s["by"])
    if time.time() >= expiry: raise Fail(401, "unauthorized", "expired")
    return s, DB.accounts[s["userId"]]

def challenge(kind, email, **extra):
    cid, code = secrets.token_hex(16), f"{secrets.randbelow(10 ** 6):06d}"
    DB.challenges[cid] = dict(kind=kind, email=email, code=code, tries=0, at=time.time(), **extra)
    DB.outbox.setdefault(email, []).append(code)
    return {"challengeId": cid, "mode": "code", "email": email}

# ---- people ----

def contacts(uid):
    return DB.contacts.setdefault(uid, {})

def blocks(uid):
    return DB.blocks.setdefault(uid, set())

def shown(viewer, uid):
    c = DB.contacts.get(viewer, {}).get(uid)
    return c["name"] if c else DB.accounts[uid]["name"]

def person_json(viewer, a):
    c = DB.contacts.get(viewer, {}).get(a["id"])
    return {"id": a["id"], "name": c["name"] if c else a["name"], "publicId": a["publicId"],
            "favorite": bool(c and c["favorite"])}

def person_arg(r, pid):
    if not isinstance(pid, str): raise Fail(400, "invalid_request", "personId")
    a = DB.accounts.get(pid)
    if not a or a["deleted"]: raise Fail(404, "not_found")
    if a is r.me: raise Fail(400, "invalid_request", "self")
    return a

def me_json(a):
    return {"id": a["id"], "name": a["name"], "email": a["email"], "emailVerified": a["emailVerified"],
            "publicId": a["publicId"], "onlyContacts": a["onlyContacts"],
            "contactLink": f"https://dev.sample-app.example/c/{a['token']}"}

# ---- calls and events ----

def call_json(c, viewer):
    other = c["callee"] if viewer == c["caller"] else c["caller"]
    return {"id": c["id"], "callerId": c["caller"], "calleeId": c["callee"],
            "callerName": shown(viewer, c["caller"]), "calleeName": shown(viewer, c["callee"]),
            "state": c["state"], "reason": c["reason"], "media": c["media"], "createdAt": iso(c["createdAt"]),
            "receivedAt": iso(c["receivedAt"]), "connectedAt": iso(c["connectedAt"]), "endedAt": iso(c["endedAt"]),
            "ringUntil": iso(c["ringUntil"]), "version": c["version"], "peerDeleted": DB.accounts[other]["deleted"]}

def emit(c, users=None):
    for uid in users or (c["caller"], c["callee"]):
        SEQ[0] += 1
        q = DB.events.setdefault(uid, [])
        q.append((SEQ[0], {"type": "call.updated", "payload": call_json(c, uid)}))
        del q[:-500]
    LOCK.notify_all()

def change(c):
    c["version"] += 1
    emit(c)

def finish(c, reason, at=None):
    c["state"], c["reason"], c["endedAt"] = "ended", reason, at or time.time()
    change(c)

def sweep():
    """Ends ringing calls whose deadline has passed (called on every request and by a timer)."""
    now = time.time()
    for c in DB.calls.values():
        if c["state"] == "ringing" and now >= c["ringUntil"]:
            finish(c, "no_answer", c["ringUntil"])

def sweeper():
    while True:
        time.sleep(0.5)
        with LOCK: sweep()

def call_of(r, cid, callee_only=False):
    c = DB.calls.get(cid)
    if not c or r.me["id"] not in (c["caller"], c["callee"]): raise Fail(404, "not_found")
    if callee_only and r.me["id"] != c["callee"]: raise Fail(403, "forbidden", "callee_only")
    return c

# ---- routes: f(request, body, *path groups) -> dict or (status, dict) ----

ROUTES = []

def route(method, pattern, auth=True):
    def add(f):
        ROUTES.append((method, re.compile(pattern + "$"), auth, f))
        return f
    return add

@route("POST", "/v1/auth/email/entry", auth=False)
def entry(r, b):
    e = email_of(b)
    text(b, "deviceId", 1, 200, optional=True)
    a = find_email(e)
    if not a: raise Fail(404, "not_found")
    return {"mode": "password" if a["pw"] else "create"}

@route("POST", "/v1/auth/email/login", auth=False)
def login(r, b):
    e, pw, dev = email_of(b), text(b, "password", 1, 200, strip=False), text(b, "deviceId")
    now = time.time()
    failed = DB.failures[e] = [t for t in DB.failures.get(e, []) if now - t < 60]
    if len(failed) >= 20: raise Fail(429, "rate_limited")
    a = find_email(e)
    if not a: raise Fail(404, "not_found")
    if not check_pw(a, pw):
        failed.append(now)
        raise Fail(401, "wrong_password")
    return sign_in(a, dev, r.headers.get("X-Privetor-Device"))

@route("POST", "/v1/auth/email/password", auth=False)
def create_password(r, b):
    e, pw = email_of(b), text(b, "password", 1, 200, strip=False)
    code, dev = text(b, "inviteCode", 1, 40).upper(), text(b, "deviceId")
    a = find_email(e)
    if not a: raise Fail(404, "not_found")
    if a["pw"]: raise Fail(409, "conflict", "password_exists")
    if not hmac.compare_digest(code, a["inviteCode"]): raise Fail(400, "invalid_code")
    a["pw"] = hash_pw(pw)
    return sign_in(a, dev, r.headers.get("X-Privetor-Device"))

@route("POST", "/v1/auth/email/signup/start", auth=False)
def signup_start(r, b):
    e, name = email_of(b), text(b, "name", 1, 60)
    pw, code = text(b, "password", 1, 200, strip=False), text(b, "inviteCode", 1, 40).upper()
    inv = DB.invitations.get(code)
    if not inv or inv["usedBy"]: raise Fail(400, "invalid_code")
    if find_email(e): raise Fail(409, "conflict", "email_taken")
    return challenge("signup", e, name=name, pw=hash_pw(pw), invite=code)

@route("POST", "/v1/auth/email/confirm", auth=False)
def confirm(r, b):
    cid, code = text(b, "challengeId", 1, 100), text(b, "code", 1, 20)
    ch = DB.challenges.get(cid)
    if not ch or time.time() - ch["at"] > 600 or ch["tries"] >= 5: raise Fail(400, "invalid_code", "expired")
    dev = text(b, "deviceId") if ch["kind"] == "signup" else None
    if not hmac.compare_digest(code, ch["code"]):
        ch["tries"] += 1
        raise Fail(400, "invalid_code")
    if ch["kind"] == "verify":
        del DB.challenges[cid]
        a = DB.accounts.get(ch["userId"])
        if not a or a["deleted"]: raise Fail(404, "not_found")
        a["emailVerified"] = True
        return {"emailVerified": True}
    inv = DB.invitations[ch["invite"]]
    if inv["usedBy"]: raise Fail(400, "invalid_code", "invitation_used")
    a = make_account(ch["email"], ch["name"], None)
    a["pw"], inv["usedBy"] = ch["pw"], a["id"]
    del DB.challenges[cid]
    return sign_in(a, dev, r.headers.get("X-Privetor-Device"))

@route("POST", "/v1/auth/refresh", auth=False)
def refresh(r, b):
    token = text(b, "refreshToken", 1, 500)
    sid = DB.refresh.pop(token, None)
    if sid:
        DB.spent[token] = sid
        return issue(DB.sessions[sid])
    s = DB.sessions.get(DB.spent.get(token))
    if not s: raise Fail(401, "invalid_session", "unknown")
    end_session(s, "refresh_reused")  # a rotated-out token came back: the session ends
    raise Fail(401, "invalid_session", s["ended"], s["by"])

@route("POST", "/v1/auth/logout")
def logout(r, b):
    end_session(r.s, "logout")
    return {}

@route("GET", "/v1/me")
def me(r, b):
    return me_json(r.me)

@route("POST", "/v1/me")
def me_update(r, b):
    name, only = text(b, "name", 1, 60, optional=True), flag(b, "onlyContacts", optional=True)
    if name is None and only is None: raise Fail(400, "invalid_request", "name")
    if name is not None: r.me["name"] = name
    if only is not None: r.me["onlyContacts"] = only
    return me_json(r.me)

@route("POST", "/v1/me/email/verify")
def verify_email(r, b):
    return challenge("verify", r.me["email"], userId=r.me["id"])

@route("POST", "/v1/me/delete")
def delete_me(r, b):
    r.me["deleted"] = True
    for s in list(DB.sessions.values()):
        if s["userId"] == r.me["id"]:
            end_session(s, "deleted")
    return {}

@route("GET", "/v1/contacts")
def list_contacts(r, b):
    rows = [(c, DB.accounts[p]) for p, c in contacts(r.me["id"]).items() if not DB.accounts[p]["deleted"]]
    rows.sort(key=lambda x: (not x[0]["favorite"], x[0]["name"].casefold()))
    return {"contacts": [person_json(r.me["id"], a) for _, a in rows]}

@route("POST", "/v1/contacts")
def add_contact(r, b):
    a, name = person_arg(r, b.get("personId")), text(b, "name", 1, 60)
    contacts(r.me["id"]).setdefault(a["id"], {"favorite": False})["name"] = name
    return {"contact": person_json(r.me["id"], a)}

@route("POST", "/v1/contacts/([^/]+)/favorite")
def favorite(r, b, pid):
    fav, c = flag(b, "favorite"), contacts(r.me["id"]).get(pid)
    if not c or DB.accounts[pid]["deleted"]: raise Fail(404, "not_found")
    c["favorite"] = fav
    return {"contact": person_json(r.me["id"], DB.accounts[pid])}

@route("POST", "/v1/contacts/([^/]+)/remove")
def remove_contact(r, b, pid):
    contacts(r.me["id"]).pop(pid, None)
    return {}

@route("GET", "/v1/blocks")
def list_blocks(r, b):
    people = [DB.accounts[p] for p in blocks(r.me["id"]) if not DB.accounts[p]["deleted"]]
    people.sort(key=lambda a: a["name"].casefold())
    return {"blocks": [person_json(r.me["id"], a) for a in people]}

@route("POST", "/v1/blocks")
def block(r, b):
    a, on = person_arg(r, b.get("personId")), flag(b, "blocked")
    if on:
        blocks(r.me["id"]).add(a["id"])
        contacts(r.me["id"]).pop(a["id"], None)
    else:
        blocks(r.me["id"]).discard(a["id"])
    return {}

@route("GET", "/v1/people")
def people(r, b):
    if "query" not in r.q: raise Fail(400, "invalid_request", "query")
    q = r.q["query"][0].strip()
    digits, token = q.replace(" ", ""), re.search(r"(?:^|/c/)([0-9a-fA-F]{32})$", q)
    if re.fullmatch(r"[1-9]\d{8}", digits):
        hit = lambda a: a["publicId"] == digits
    elif "@" in q:
        hit = lambda a: a["email"] == q.lower()
    elif token:
        hit = lambda a: a["token"] == token.group(1).lower()
    else:
        return {"people": []}
    found = [a for a in DB.accounts.values() if hit(a) and not a["deleted"] and a is not r.me]
    return {"people": [person_json(r.me["id"], a) for a in found]}

@route("POST", "/v1/invitations")
def invite(r, b):
    code = new_code(DB.invitations)
    DB.invitations[code] = {"by": r.me["id"], "usedBy": None}
    return {"code": code, "link": f"https://dev.sample-app.example/i/{code}"}

@route("POST", "/v1/devices/push")
def push_token(r, b):
    r.s["push"] = text(b, "token", 1, 4096)
    return {}

@route("GET", "/v1/calls")
def list_calls(r, b):
    me = r.me["id"]
    mine = [c for c in reversed(DB.calls.values()) if me in (c["caller"], c["callee"])]
    return {"calls": [call_json(c, me) for c in mine[:100]]}

@route("POST", "/v1/calls")
def start_call(r, b):
    callee_id, media = b.get("calleeId"), b.get("media")
    if not isinstance(callee_id, str) or media not in ("audio", "video"):
        raise Fail(400, "invalid_request", "calleeId" if media in ("audio", "video") else "media")
    me, callee = r.me, DB.accounts.get(callee_id)
    if callee is me: raise Fail(400, "invalid_request", "self")
    if not callee or callee["deleted"]: raise Fail(404, "not_found")
    key = r.headers.get("Idempotency-Key")
    again = key and next((c for c in DB.calls.values() if c.get("key") == (me["id"], key)), None)
    if again: return call_json(again, me["id"])  # a retried start gets the call it already made
    now = time.time()
    c = {"id": str(uuid.uuid4()), "caller": me["id"], "callee": callee["id"], "callerSid": r.s["id"],
         "calleeSid": None, "state": "ringing", "reason": None, "media": media, "createdAt": now,
         "receivedAt": None, "connectedAt": None, "endedAt": None,
         "ringUntil": now + DB.config["ringSeconds"], "version": 1, "key": key and (me["id"], key)}
    DB.calls[c["id"]] = c
    if (me["id"] in blocks(callee["id"]) or callee["id"] in blocks(me["id"])
            or callee["onlyContacts"] and me["id"] not in contacts(callee["id"])):
        c["reason"] = "filtered"
    elif not live(callee["id"]):
        c["reason"] = "unavailable"
    if c["reason"]:  # ended from the start: the callee is not told
        c["state"], c["endedAt"] = "ended", now
        emit(c, [me["id"]])
    else:
        emit(c)
    return call_json(c, me["id"])

@route("GET", "/v1/calls/([^/]+)")
def get_call(r, b, cid):
    return call_json(call_of(r, cid), r.me["id"])

@route("POST", "/v1/calls/([^/]+)/received")
def received(r, b, cid):
    c = call_of(r, cid, callee_only=True)
    if c["receivedAt"] is None and c["state"] != "ended":
        c["receivedAt"] = time.time()
        change(c)
    return call_json(c, r.me["id"])

@route("POST", "/v1/calls/([^/]+)/accept")
def accept(r, b, cid):
    c = call_of(r, cid, callee_only=True)
    if c["state"] != "ringing": raise Fail(409, "conflict", c["state"])
    now = time.time()
    c["state"], c["connectedAt"], c["calleeSid"] = "connected", now, r.s["id"]
    c["receivedAt"] = c["receivedAt"] or now
    change(c)
    return call_json(c, r.me["id"])

@route("POST", "/v1/calls/([^/]+)/end")
def end_call(r, b, cid):
    c = call_of(r, cid)
    if c["state"] == "connected":
        finish(c, "completed")
    elif c["state"] == "ringing":
        finish(c, "cancelled" if r.me["id"] == c["caller"] else "declined")
    return call_json(c, r.me["id"])

@route("POST", "/v1/calls/([^/]+)/media")
def media(r, b, cid):
    c = call_of(r, cid)
    if c["state"] == "ended": raise Fail(409, "conflict", "ended")
    return {"url": "wss://media.dev.example", "token": secrets.token_urlsafe(24), "room": f"call-{cid}",
            "identity": r.me["id"]}

def peer_offer(c, me):
    return DB.keys.get(c["id"], {}).get(c["callee"] if me == c["caller"] else c["caller"])

@route("POST", "/v1/calls/([^/]+)/keys")
def post_keys(r, b, cid):
    c = call_of(r, cid)
    offer = {k: text(b, k, 1, 8192) for k in ("sessionId", "publicKey", "signature", "identityKey")}
    if c["state"] == "ended": raise Fail(409, "conflict", "ended")
    DB.keys.setdefault(cid, {})[r.me["id"]] = dict(offer, userId=r.me["id"])
    return {"peer": peer_offer(c, r.me["id"])}

@route("GET", "/v1/calls/([^/]+)/keys")
def get_keys(r, b, cid):
    return {"peer": peer_offer(call_of(r, cid), r.me["id"])}

@route("GET", "/v1/events")
def events(r, b):
    after, wait = int_param(r.q, "after", 0), min(int_param(r.q, "wait", MAX_WAIT), MAX_WAIT)
    if after > SEQ[0]:  # a cursor from before a restart: hand out the current one
        return {"events": [], "cursor": SEQ[0]}
    deadline = time.monotonic() + wait
    while True:
        found = [(s, e) for s, e in DB.events.get(r.me["id"], []) if s > after]
        if found: return {"events": [e for _, e in found], "cursor": found[-1][0]}
        left = deadline - time.monotonic()
        if left <= 0: return {"events": [], "cursor": after}
        LOCK.wait(left)
        sweep()
        if r.s["ended"]: raise Fail(401, "invalid_session", r.s["ended"], r.s["by"])

@route("POST", "/v1/client-crashes", auth=False)
def crash(r, b):
    keys = ("platform", "appVersion", "versionCode", "sdk", "device", "happenedAt", "stack")
    missing = [k for k in keys if b.get(k) in (None, "")]
    if missing: raise Fail(400, "invalid_request", missing[0])
    DB.crashes.append(dict(b, receivedAt=iso(time.time())))
    return 201, {}

@route("POST", "/dev/accounts", auth=False)
def dev_account(r, b):
    e, name, pw = email_of(b), text(b, "name", 1, 60), text(b, "password", 1, 200, optional=True, strip=False)
    a = make_account(e, name, pw)
    a["emailVerified"] = b.get("emailVerified") is not False
    return {"id": a["id"], "publicId": a["publicId"], "inviteCode": a["inviteCode"]}

@route("GET", "/dev/outbox", auth=False)
def dev_outbox(r, b):
    if not r.q.get("email"): raise Fail(400, "invalid_request", "email")
    return {"codes": list(DB.outbox.get(r.q["email"][0].strip().lower(), []))}

@route("POST", "/dev/config", auth=False)
def dev_config(r, b):
    least = {"minVersionCode": 0, "accessTtl": 1, "ringSeconds": 1}
    for k, v in b.items():
        if k not in least or type(v) is not int or v < least[k]: raise Fail(400, "invalid_request", k)
    DB.config.update(b)
    return {}

@route("GET", "/dev/crashes", auth=False)
def dev_crashes(r, b):
    return {"crashes": DB.crashes, "count": len(DB.crashes)}

@route("POST", "/dev/reset", auth=False)
def dev_reset(r, b):
    global DB
    DB = Db()
    LOCK.notify_all()
    return {}

# ---- HTTP ----

def manifest():
    """The manifest file's bytes and its parsed object (None when not a JSON object); 404 without one."""
    if not ARGS.manifest or not os.path.isfile(ARGS.manifest): raise Fail(404, "not_found")
    with open(ARGS.manifest, "rb") as f:
        raw = f.read()
    try:
        obj = json.loads(raw)
    except ValueError:
        obj = None
    return raw, obj if isinstance(obj, dict) else None

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "PrivetorStandIn/1"
    timeout = 120

    def log_message(self, *args): pass  # one line per request is written by serve()

    def do_GET(self): self.serve("GET")
    def do_HEAD(self): self.serve("HEAD")
    def do_POST(self): self.serve("POST")

    def serve(self, method):
        started, self.status = time.monotonic(), 0
        host = re.sub(r":\d+$", "", (self.headers.get("Host") or API).strip().lower())
        url = urlsplit(self.path)
        self.stamp = url.path != "/v1/events"
        try:
            raw = self.read_body(url.path) if method == "POST" else b""
            if host == UPDATES or host == FILES:
                if method == "POST": raise Fail(405, "method_not_allowed")
                self.updates(host, url.path)
            else:
                self.api("GET" if method == "HEAD" else method, url, raw)
        except Fail as e:
            err = {"code": e.code, **({"reason": e.reason} if e.reason else {}), **({"device": e.device} if e.device else {})}
            self.reply(e.status, {"error": err})
        except (ConnectionError, ssl.SSLError, TimeoutError):
            self.close_connection = True
        except Exception:
            traceback.print_exc()
            self.close_connection = True
            if not self.status:
                self.reply(500, {"error": {"code": "internal"}})
        ms = int((time.monotonic() - started) * 1000)
        sys.stderr.write(f"{iso(time.time())} {method} {host}{self.path} {self.status} {ms}ms\n")

    def read_body(self, path):
        try:
            n = int(self.headers.get("Content-Length") or 0)
        except ValueError:
            n = -1
        if n < 0 or n > BODY_LIMIT:  # not read: the connection cannot be reused
            self.close_connection = True
            raise Fail(413 if n > 0 else 400, "too_large" if n > 0 else "invalid_request")
        raw = self.rfile.read(n) if n else b""
        if path == "/v1/client-crashes" and n > CRASH_LIMIT: raise Fail(413, "too_large")
        return raw

    def api(self, method, url, raw):
        path = url.path
        if path.startswith("/v1/"):
            m = re.search(r"\((\d+)\)", self.headers.get("X-Privetor-Client", ""))
            if m and int(m.group(1)) < DB.config["minVersionCode"]: raise Fail(426, "update_required")
        found = [(m, auth, f, g) for m, rx, auth, f in ROUTES if (g := rx.match(path))]
        if not found: raise Fail(404, "not_found")
        hit = next((x for x in found if x[0] == method), None)
        if not hit: raise Fail(405, "method_not_allowed")
        _, auth, f, groups = hit
        try:
            body = json.loads(raw.decode() or "{}") if method == "POST" else {}
        except ValueError:
            raise Fail(400, "invalid_request", "json")
        if not isinstance(body, dict): raise Fail(400, "invalid_request", "json")
        self.q = parse_qs(url.query, keep_blank_values=True)
        with LOCK:
            sweep()
            self.s, self.me = authenticate(self) if auth else (None, None)
            out = f(self, body, *groups.groups())
        status, out = out if isinstance(out, tuple) else (200, out)
        self.reply(status, out)

    def updates(self, host, path):
        raw, obj = manifest()
        if host == UPDATES:
            if path != "/downloads/latest.json": raise Fail(404, "not_found")
            return self.reply(200, obj) if obj is not None else self.reply(200, None, raw)
        m = re.fullmatch(r"/downloads/Privetor-(.+)\.apk", path)
        if not m or not obj or m.group(1) != obj.get("versionName") or not ARGS.apk or not os.path.isfile(ARGS.apk):
            raise Fail(404, "not_found")
        with open(ARGS.apk, "rb") as f:
            size = os.fstat(f.fileno()).st_size
            self.head(200, "application/vnd.android.package-archive", size)
            if self.command != "HEAD":
                shutil.copyfileobj(f, self.wfile, 1 << 16)

    def head(self, status, ctype, size):
        self.status = status
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(size))
        if self.close_connection:
            self.send_header("Connection", "close")
        self.end_headers()

    def reply(self, status, obj, raw=None):
        if obj is not None:
            raw = json.dumps(dict(obj, serverTime=iso(time.time())) if self.stamp else obj).encode()
        self.head(status, "application/json; charset=utf-8", len(raw))
        if self.command != "HEAD":
            self.wfile.write(raw)

class Server(ThreadingHTTPServer):
    daemon_threads = True
    request_queue_size = 64

    def finish_request(self, request, client_address):
        # TLS handshake here, in the request's own thread, so a slow client never blocks accept().
        request.settimeout(15)
        request.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)  # headers and body go out as separate writes
        try:
            tls = self.tls.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError):
            return
        try:
            self.RequestHandlerClass(tls, client_address, self)
        finally:
            tls.close()

def main():
    global ARGS
    p = argparse.ArgumentParser(description="In-memory stand-in for the Privetor backend (HTTPS).")
    p.add_argument("--cert", required=True)
    p.add_argument("--key", required=True)
    p.add_argument("--port", type=int, default=443)
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--manifest", help="file served as https://api.dev.app-updates.example/downloads/latest.json")
    p.add_argument("--apk", help="file served as https://api.service.example/downloads/Privetor-<versionName>.apk")
    ARGS = p.parse_args()
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(ARGS.cert, ARGS.key)
    server = Server((ARGS.host, ARGS.port), Handler)
    server.tls = tls
    threading.Thread(target=sweeper, daemon=True).start()
    sys.stderr.write(f"privetor stand-in on https://{ARGS.host}:{ARGS.port}\n")
    sys.stderr.flush()
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass

if __name__ == "__main__":
    main()
