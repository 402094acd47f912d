#!/usr/bin/env python3
"""A stand-in for the Ghostly account service (the cabinet: sign-in, subscriptions, devices and
billing), which can't be had here. One stdlib HTTP server on 127.0.0.1 answers the endpoints that
core/account/CabinetApi and the Cabinet call, from its own in-memory state.

    python3 stubs/account.py [--port N] [--seed FILE] [--sub-base URL]

Prints "listening on <port>" as its first line. Port 0 or none picks a free port.

As a billing stand-in it never takes money: every checkout or top-up makes an order that stays
"awaiting", its payment page (/pay/<order>) says payment is not available, balances start at 0 so
balance payments are refused ("funds", 402), and a trial is refused. Only a seed file (kept among
the tests) can give an account a balance, promo codes or orders in another status.

Without a seed: plans m1/m3/y1, prices, and one account "demo" / "demo-pass" that owns the
subscription "sub_demo123". A subscription's url is <sub-base><sub id> (default sub-base
http://127.0.0.1:8808/sub/), so the url ends with the id that Cabinet.subIdOf reads.
All times (expiry, created, ts, last, since) are epoch milliseconds.

Seed file (JSON; every key optional, a key given replaces the built-in default):
  {"plans": [{"id", "title", "days", "amount", "traffic_gb"?, "devices"?}], "popular": "m3",
   "prices": {"day", "gb", "gb_month_max", "device", "devices_max", "pools": {"reg": {...}, "wl": {...}}},
   "topup": {"min", "max"}, "bot": "ExampleHelperBot", "promos": {"CODE": percent},
   "accounts": [{"login", "password", "totp": "BASE32SECRET"|null, "balance": 0, "tg": "username"|null}],
   "subs": [{"id": "sub_…", "owner": "<login>"|null, "plan_id", "days" | "expiry", "traffic_gb",
             "used", "devices", "bot", "url", "budget_days", "freeze_days",
             "hw": [{"hwid", "model", "os"}], "hwb": [{"hwid", "model", "os"}]}],
   "orders": [{"id", "login", "kind", "amount", "status", "title", "sub_id", "plan_id", "bot"}]}
The first hw entry of a sub is its owner device. Accounts are matched by login.

Browser pages (opened by the program through openUrl, or by a test with a plain GET):
  /pay/<order>                     the payment page: never pays
  /tg/confirm?code=C[&user=U][&deny=1]   confirms (or denies) a Telegram login started by C
  /tg/confirm?link=C[&user=U]      links Telegram account U (default "tg_user") to the caller
  /cab?app=..|pair=..  /transfer?xfer=..  information pages
"""
import argparse
import base64
import hashlib
import hmac
import html
import json
import re
import secrets
import struct
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DAY = 86_400_000
TICKET_MS = 5 * 60_000
APP_CODE_MS = 5 * 60_000
TG_TTL = 300
TRANSFER_MS = 24 * 3600_000

DEFAULTS = {
    "plans": [
        {"id": "m1", "title": "1 месяц", "days": 30, "amount": 199, "traffic_gb": 100, "devices": 3},
        {"id": "m3", "title": "3 месяца", "days": 90, "amount": 499, "traffic_gb": 100, "devices": 3},
        {"id": "y1", "title": "1 год", "days": 365, "amount": 1690, "traffic_gb": 100, "devices": 5},
    ],
    "popular": "m3",
    "prices": {"day": 7, "gb": 5, "gb_month_max": 500, "device": 50, "devices_max": 10,
               "pools": {"reg": {"title": "Обычный трафик", "price": 5, "base": 100, "max": 500},
                         "wl": {"title": "Белые списки", "price": 10, "base": 20, "max": 100}}},
    "topup": {"min": 100, "max": 50000},
    "bot": "ExampleHelperBot",
    "promos": {},
    "accounts": [{"login": "demo", "password": "demo-pass", "totp": None, "balance": 0}],
    "subs": [{"id": "sub_demo123", "owner": "demo", "plan_id": "m1", "days": 30}],
    "orders": [],
}

lock = threading.RLock()
S = {}  # the whole state, built by load()
PORT = [0]


class Fail(Exception):
    """A refusal: answered as {ok:false, error, code, ...extra} with the given status."""

    def __init__(self, http, error, code, **extra):
        super().__init__(error)
        self.http, self.error, self.code, self.extra = http, error, code, extra


def now():
    return int(time.time() * 1000)


def rid(prefix="", n=8):
    return prefix + secrets.token_hex(n)


def here():
    return "http://127.0.0.1:%d" % PORT[0]


def hash_pw(password, salt=None):
    salt = salt or secrets.token_hex(8)
    return salt, hashlib.pbkdf2_hmac("sha256", password.encode(), salt.encode(), 50_000).hex()


def device_key(hwid):
    return hashlib.sha256(hwid.encode()).hexdigest()[:12]


def totp_at(secret, counter):
    key = base64.b32decode(secret.replace(" ", "").upper() + "=" * (-len(secret.replace(" ", "")) % 8))
    mac = hmac.new(key, struct.pack(">Q", counter), hashlib.sha1).digest()
    off = mac[-1] & 15
    return "%06d" % ((struct.unpack(">I", mac[off:off + 4])[0] & 0x7FFFFFFF) % 1_000_000)


def totp_ok(secret, code):
    """RFC 6238: HMAC-SHA1, 6 digits, 30 s step, one step either side."""
    code = (code or "").replace(" ", "")
    if not re.fullmatch(r"\d{6}", code):
        return False
    step = int(time.time()) // 30
    return any(hmac.compare_digest(totp_at(secret, step + d), code) for d in (-1, 0, 1))


def ago(ms):
    m = max(0, now() - ms) // 60_000
    if m < 1:
        return "сейчас"
    if m < 60:
        return "%d мин назад" % m
    if m < 1440:
        return "%d ч назад" % (m // 60)
    return "%d дн назад" % (m // 1440)


# ── state ─────────────────────────────────────────────────────────────────────

def new_account(login=None, password=None, totp=None, balance=0, tg=None):
    a = {"id": rid("u", 6), "login": login, "salt": None, "hash": None, "totp": totp or None,
         "created": now(), "balance": 0, "history": [], "tg": None, "gb_bought": 0}
    if password is not None:
        a["salt"], a["hash"] = hash_pw(password)
    if tg:
        a["tg"] = {"username": tg, "since": now()}
    S["accounts"][a["id"]] = a
    if balance:
        change(a, balance, "topup", "Начальный баланс")
    return a


def change(a, delta, kind, note):
    """Every balance change goes through here and leaves a history entry."""
    a["balance"] += delta
    a["history"].insert(0, {"delta": delta, "type": kind, "note": note, "ts": now()})


def by_login(login):
    low = (login or "").strip().lower()
    return next((a for a in S["accounts"].values() if a["login"] and a["login"].lower() == low), None)


def hw_entry(d):
    return {"key": device_key(d["hwid"]), "model": d.get("model", ""), "os": d.get("os"),
            "last": now(), "active": True}


def new_sub(owner, plan, days=None, expiry=None, sid=None, **kw):
    prices = S["prices"]
    pools = {k: {"title": p.get("title", k), "used": 0, "limit_gb": p.get("base", 0),
                 "price": p.get("price", 0), "max": p.get("max", 0), "blocked": False}
             for k, p in prices.get("pools", {}).items()}
    sid = sid or rid("sub_", 6)
    s = {"id": sid, "owner": owner, "plan": plan.get("title", "") if plan else kw.get("plan", ""),
         "plan_id": plan.get("id") if plan else None,
         "expiry": expiry if expiry is not None else now() + (days if days is not None else
                                                                (plan or {}).get("days", 30)) * DAY,
         "traffic_gb": kw.get("traffic_gb", (plan or {}).get("traffic_gb", 100)),
         "used": kw.get("used", 0), "devices": kw.get("devices", (plan or {}).get("devices", 3)),
         "url": kw.get("url") or S["sub_base"] + sid, "bot": bool(kw.get("bot", False)),
         "hidden": False, "pools": pools, "hw": [], "hwb": [], "owner_device": None,
         "frozen_until": 0, "budget_days": kw.get("budget_days", 30), "freeze_days": kw.get("freeze_days", 7)}
    s["budget_left"] = s["budget_days"]
    for d in kw.get("hw", []):
        s["hw"].append(hw_entry(d))
    for d in kw.get("hwb", []):
        s["hwb"].append(hw_entry(d))
    s["owner_device"] = s["hw"][0]["key"] if s["hw"] else None
    S["subs"][sid] = s
    return s


def load(seed, sub_base):
    data = dict(DEFAULTS)
    data.update(seed)
    S.update({"plans": data["plans"], "popular": data["popular"], "prices": data["prices"],
              "topup": data["topup"], "bot": data["bot"],
              "promos": {k.upper(): v for k, v in data["promos"].items()},
              "sub_base": sub_base, "accounts": {}, "subs": {}, "orders": {}, "sessions": {},
              "tickets": {}, "app_codes": {}, "pair_codes": {}, "tg": {}, "tg_links": {},
              "transfers": {}})
    for a in data["accounts"]:
        new_account(a.get("login"), a.get("password"), a.get("totp"), a.get("balance", 0), a.get("tg"))
    for s in data["subs"]:
        owner = by_login(s.get("owner")) if s.get("owner") else None
        kw = {k: v for k, v in s.items() if k not in ("id", "owner", "plan_id", "days", "expiry")}
        new_sub(owner["id"] if owner else None, plan_of(s.get("plan_id")), s.get("days"), s.get("expiry"),
                s.get("id"), **kw)
    for o in data["orders"]:
        a = by_login(o.get("login"))
        new_order(a, o.get("kind", "plan"), o.get("amount", 0), o.get("title", ""), o.get("sub_id"),
                  o.get("plan_id"), o.get("promo"), o.get("bot", False), o.get("status", "awaiting"), o.get("id"))


def plan_of(pid):
    return next((p for p in S["plans"] if p["id"] == pid), None)


def new_order(a, kind, amount, title, sub_id=None, plan_id=None, promo=None, bot=False, status="awaiting", oid=None):
    oid = oid or rid("ord_", 6)
    o = {"id": oid, "account": a["id"] if a else None, "kind": kind, "amount": amount, "status": status,
         "url": "%s/pay/%s" % (here(), oid), "title": title, "created": now(), "promo": promo,
         "balance_used": 0, "sub_id": sub_id, "plan_id": plan_id, "bot": bot}
    S["orders"][oid] = o
    return o


def order_json(o):
    j = {k: o[k] for k in ("id", "kind", "amount", "status", "title", "created", "promo", "balance_used")}
    j["url"] = "%s/pay/%s" % (here(), o["id"])
    return j


def settle_freeze(s):
    """A freeze whose time ran out lifts itself."""
    if s["frozen_until"] and s["frozen_until"] <= now():
        s["frozen_until"] = 0


def freeze_json(s):
    settle_freeze(s)
    frozen = s["frozen_until"] > 0
    active = s["expiry"] > now()
    reason = "frozen" if frozen else "expired" if not active else "budget" if s["budget_left"] <= 0 else ""
    return {"frozen": frozen, "until_ms": s["frozen_until"], "budget_left_days": s["budget_left"],
            "freeze_days": s["freeze_days"], "budget_days": s["budget_days"], "can_freeze": reason == "",
            "reason": reason, "next_days": min(s["freeze_days"], s["budget_left"])}


def dev_json(d):
    return {"id": d["key"], "model": d["model"], "os": d["os"], "ago": ago(d["last"]), "active": d["active"]}


def sub_json(s):
    settle_freeze(s)
    pools = {k: {"title": p["title"], "used": p["used"], "limit_gb": p["limit_gb"],
                 "topup_left": max(0, p["max"] - p["limit_gb"]), "price": p["price"], "blocked": p["blocked"]}
             for k, p in s["pools"].items()}
    pools.update({"cycle_end": s["expiry"], "unlimited": s["traffic_gb"] <= 0})
    return {"id": s["id"], "plan": s["plan"], "plan_id": s["plan_id"], "expiry": s["expiry"],
            "active": s["expiry"] > now(), "traffic_gb": s["traffic_gb"], "used": s["used"],
            "devices": s["devices"], "url": s["url"], "page": None, "backup": None, "pools": pools,
            "hw": [dev_json(d) for d in s["hw"]], "hwb": [dev_json(d) for d in s["hwb"]], "bot": s["bot"]}


def subs_of(a):
    return [sub_json(s) for s in S["subs"].values() if s["owner"] == a["id"] and not s["hidden"]]


def public_state():
    return {"ok": True, "auth": False, "trial": False, "bot": S["bot"], "popular": S["popular"],
            "bridge": True, "prices": S["prices"], "topup": S["topup"], "plans": plans_json()}


def plans_json():
    return [{k: p[k] for k in ("id", "title", "days", "amount")} for p in S["plans"]]


def full_state(a, sess):
    st = public_state()
    mine = [o for o in S["orders"].values() if o["account"] == a["id"]]
    pending = next((o for o in sorted(mine, key=lambda o: -o["created"]) if o["bot"] and
                    o["status"] in ("new", "awaiting")), None)
    st.update({
        "auth": True, "balance": a["balance"], "scope": sess["scope"],
        "gb_left": max(0, S["prices"].get("gb_month_max", 0) - a["gb_bought"]),
        "account": {"id": a["id"], "login": a["login"], "guest": False, "totp": bool(a["totp"]),
                    "created": a["created"], "backup_left": 0, "tg": a["tg"]},
        "history": a["history"], "subs": subs_of(a),
        "orders": [order_json(o) for o in sorted(mine, key=lambda o: -o["created"])],
        "sessions": [{"id": x["id"], "ua": x["ua"], "ip": x["ip"], "last": x["last"], "current": x is sess}
                     for x in S["sessions"].values() if x["account"] == a["id"]],
        "bot_state": {"prices": {p["id"]: {"base": p["amount"], "percent": 0, "amount": p["amount"]}
                                 for p in S["plans"]},
                      "discount_left": 0, "pending": order_json(pending) if pending else None},
    })
    return st


# ── HTTP ──────────────────────────────────────────────────────────────────────

ROUTES = []


def route(method, pattern, auth=True):
    def put(fn):
        ROUTES.append((method, re.compile(pattern + "$"), auth, fn))
        return fn
    return put


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("account: " + fmt % args + "\n")

    def cookies(self):
        out = {}
        for part in self.headers.get("Cookie", "").split(";"):
            if "=" in part:
                k, v = part.split("=", 1)
                out[k.strip()] = v.strip().strip('"')
        return out

    def send(self, status, body, ctype):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        if not self.cookies().get("gv_d"):
            self.send_header("Set-Cookie", "gv_d=%s; Path=/; Max-Age=31536000" % rid("d", 8))
        for c in self.set_cookies:
            self.send_header("Set-Cookie", c)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def page(self, status, title, text):
        body = ("<!doctype html><meta charset=utf-8><title>%s</title><h1>%s</h1><p>%s</p>"
                "<p><small>Ghostly account stand-in (stubs/account.py)</small></p>"
                % (html.escape(title), html.escape(title), text)).encode()
        self.send(status, body, "text/html; charset=utf-8")

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def handle_any(self, method):
        self.set_cookies = []
        url = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query).items()}
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        for m, rx, auth, fn in ROUTES:
            match = rx.match(url.path)
            if not match or m != method:
                continue
            try:
                with lock:
                    self.sess = self.session()
                    if m == "POST":
                        try:
                            self.body = json.loads(raw or b"{}")
                        except ValueError:
                            raise Fail(400, "Тело запроса не JSON", "bad_request")
                        if not isinstance(self.body, dict):
                            raise Fail(400, "Тело запроса не JSON-объект", "bad_request")
                    if auth and not self.sess:
                        raise Fail(401, "Войдите в аккаунт", "auth")
                    self.acct = S["accounts"][self.sess["account"]] if self.sess else None
                    out = fn(self, *match.groups())
            except Fail as f:
                out = dict(f.extra, ok=False, error=f.error, code=f.code)
                self.json(f.http, out)
                return
            except Exception as e:  # a fault in the stand-in still answers in the reply shape
                import traceback
                traceback.print_exc()
                self.json(500, {"ok": False, "error": "Ошибка заглушки: %r" % e, "code": "server"})
                return
            if out is not None:
                self.json(200, out)
            return
        if method == "GET" and url.path == "/":
            self.page(200, "Ghostly account stand-in", "Кабинет-заглушка: отвечает приложению по /api/web/…")
        else:
            self.json(404, {"ok": False, "error": "Нет такого адреса", "code": "not_found"})

    def json(self, status, obj):
        self.send(status, json.dumps(obj, ensure_ascii=False).encode(), "application/json; charset=utf-8")

    def session(self):
        s = S["sessions"].get(self.cookies().get("gv_s", ""))
        if s:
            s.update(last=now(), ip=self.client_address[0], ua=self.headers.get("User-Agent", ""))
        return s

    def sign_in(self, a, scope="full"):
        token = secrets.token_urlsafe(24)
        S["sessions"][token] = self.sess = {
            "id": hashlib.sha256(token.encode()).hexdigest()[:10], "account": a["id"], "scope": scope,
            "ua": self.headers.get("User-Agent", ""), "ip": self.client_address[0], "last": now()}
        self.acct = a
        self.set_cookies.append("gv_s=%s; Path=/; HttpOnly" % token)
        return token

    def hwid(self):
        return (self.headers.get("x-hwid") or "").strip()

    def arg(self, key, kind=str, required=True):
        v = self.body.get(key)
        if v is None and not required:
            return None
        if kind is int and isinstance(v, bool) or not isinstance(v, kind) or (kind is str and not v.strip()):
            raise Fail(400, "Нет поля %s" % key, "bad_request")
        return v.strip() if kind is str else v

    def my_sub(self, key="sub_id", sid=None):
        s = S["subs"].get(sid or self.arg(key))
        if not s or s["hidden"] and s["owner"] == self.acct["id"]:
            raise Fail(404, "Подписка не найдена", "unknown_sub")
        if s["owner"] != self.acct["id"]:
            raise Fail(403, "Это не ваша подписка", "not_owner")
        return s


def ok(**kw):
    return dict(kw, ok=True)


def debit(a, cost, kind, note):
    if a["balance"] < cost:
        raise Fail(402, "Недостаточно средств", "funds", balance=a["balance"], need=cost)
    change(a, -cost, kind, note)


# ── sign-in ───────────────────────────────────────────────────────────────────

@route("POST", "/api/web/app/state", auth=False)
def state(h):
    return full_state(h.acct, h.sess) if h.sess else public_state()


@route("POST", r"/sub/([^/]+)/cabinet", auth=False)
def sub_cabinet(h, sid):
    s = S["subs"].get(sid)
    link = {"url": "", "login": False, "pair": False, "bot": bool(s and s["bot"])}
    hwid = h.hwid()
    if not s:
        return ok(**link, reason="unknown_sub")
    if not hwid:
        return ok(**link, reason="no_device_id")
    key = device_key(hwid)
    if any(d["key"] == key for d in s["hwb"]):
        return ok(**link, reason="revoked")
    dev = next((d for d in s["hw"] if d["key"] == key), None)
    if not dev:
        dev = hw_entry({"hwid": hwid, "model": h.headers.get("x-device-model", ""),
                        "os": h.headers.get("x-device-os")})
        s["hw"].append(dev)
    dev["last"] = now()
    if not s["owner_device"]:
        s["owner_device"] = key
    if s["owner_device"] != key:
        code = rid("p", 8)
        S["pair_codes"][code] = {"sub": sid, "device": key, "exp": now() + APP_CODE_MS}
        return ok(**dict(link, url="%s/cab?pair=%s" % (here(), code), pair=True), reason="not_first_device")
    owner = S["accounts"].get(s["owner"])
    if not owner:
        return ok(**link, reason="no_owner")
    if owner["totp"]:
        return ok(**link, reason="totp")
    code = rid("a", 10)
    S["app_codes"][code] = {"account": owner["id"], "exp": now() + APP_CODE_MS}
    return ok(**dict(link, url="%s/cab?app=%s" % (here(), code), login=True))


@route("POST", "/api/web/app/login", auth=False)
def app_login(h):
    c = S["app_codes"].pop(h.arg("code"), None)
    if not c or c["exp"] < now():
        raise Fail(401, "Код входа устарел", "stale")
    h.sign_in(S["accounts"][c["account"]], scope="app")
    return full_state(h.acct, h.sess)


def signed_in_or_ticket(h, a):
    if a["totp"]:
        t = rid("t", 12)
        S["tickets"][t] = {"account": a["id"], "exp": now() + TICKET_MS}
        return {"need_totp": True, "ticket": t}
    h.sign_in(a)
    return {"auth": True}


@route("POST", "/api/web/login", auth=False)
def login(h):
    a = by_login(h.arg("login"))
    password = h.arg("password")
    if not a or not a["hash"] or not hmac.compare_digest(hash_pw(password, a["salt"])[1], a["hash"]):
        raise Fail(401, "Неверный логин или пароль", "credentials")
    return ok(**signed_in_or_ticket(h, a))


@route("POST", "/api/web/login/totp", auth=False)
def login_totp(h):
    t = S["tickets"].get(h.arg("ticket"))
    if not t or t["exp"] < now():
        raise Fail(401, "Начните вход заново", "ticket")
    a = S["accounts"][t["account"]]
    if not totp_ok(a["totp"], str(h.body.get("code", ""))):
        raise Fail(401, "Неверный код", "totp")
    del S["tickets"][h.body["ticket"]]
    h.sign_in(a)
    return ok(auth=True)


@route("POST", "/api/web/register", auth=False)
def register(h):
    login_, password = h.arg("login"), h.arg("password")
    if h.body.get("consent") is not True:
        raise Fail(400, "Нужно согласие с условиями", "consent")
    if not re.fullmatch(r"[A-Za-z0-9_.@-]{3,64}", login_):
        raise Fail(400, "Логин: от 3 символов, латиница, цифры, _ . @ -", "login")
    if len(password) < 6:
        raise Fail(400, "Пароль слишком короткий (от 6 символов)", "weak")
    if by_login(login_):
        raise Fail(409, "Такой логин уже занят", "taken")
    a = h.acct
    if a and not a["login"]:  # a Telegram-only account gets its login here and keeps its session
        a["login"], (a["salt"], a["hash"]) = login_, hash_pw(password)
    else:
        h.sign_in(new_account(login_, password))
    return ok(auth=True)


@route("POST", "/api/web/tg/login/start", auth=False)
def tg_start(h):
    code = rid("", 6)
    S["tg"][code] = {"poll": rid("", 12), "exp": now() + TG_TTL * 1000, "status": "pending", "account": None}
    return ok(code=code, poll=S["tg"][code]["poll"], ttl=TG_TTL, web="%s/tg/confirm?code=%s" % (here(), code),
              tg="tg://resolve?domain=%s&start=login_%s" % (S["bot"], code))


@route("POST", "/api/web/tg/login/poll", auth=False)
def tg_poll(h):
    code = h.arg("code")
    t = S["tg"].get(code)
    if not t or t["poll"] != h.body.get("poll") or t["exp"] < now():
        return ok(status="expired")
    if t["status"] != "ok":
        return ok(status=t["status"])
    del S["tg"][code]  # a confirmed login is handed out once
    return ok(status="ok", **signed_in_or_ticket(h, S["accounts"][t["account"]]))


@route("GET", "/tg/confirm", auth=False)
def tg_confirm(h):
    user = h.query.get("user", "tg_user")
    if "link" in h.query:
        c = S["tg_links"].get(h.query["link"])
        a = S["accounts"].get(c["account"]) if c and c["exp"] > now() else None
        other = next((x for x in S["accounts"].values() if x["tg"] and x["tg"]["username"] == user), None)
        if not a:
            return h.page(400, "Ссылка устарела", "Начните привязку в приложении заново.")
        if other and other is not a:
            return h.page(409, "Не получилось", "Этот Telegram уже привязан к другому аккаунту.")
        del S["tg_links"][h.query["link"]]
        a["tg"] = {"username": user, "since": now()}
        return h.page(200, "Telegram привязан", "Аккаунт привязан к @%s." % html.escape(user))
    t = S["tg"].get(h.query.get("code", ""))
    if not t or t["exp"] < now() or t["status"] != "pending":
        return h.page(400, "Ссылка устарела", "Начните вход в приложении заново.")
    if h.query.get("deny"):
        t["status"] = "denied"
        return h.page(200, "Вход отклонён", "Вернитесь в приложение.")
    a = next((x for x in S["accounts"].values() if x["tg"] and x["tg"]["username"] == user), None)
    t.update(status="ok", account=(a or new_account(tg=user))["id"])
    return h.page(200, "Вход подтверждён", "Вернитесь в приложение: вход как @%s." % html.escape(user))


@route("POST", "/api/web/tg/link")
def tg_link(h):
    code = rid("", 6)
    S["tg_links"][code] = {"account": h.acct["id"], "exp": now() + TG_TTL * 1000}
    return ok(web="%s/tg/confirm?link=%s" % (here(), code),
              tg="tg://resolve?domain=%s&start=link_%s" % (S["bot"], code))


@route("POST", "/api/web/app/pair")
def pair(h):
    code = h.arg("code")
    p = S["pair_codes"].get(code)
    if not p or p["exp"] < now():
        raise Fail(404, "Код привязки устарел", "stale")
    s = S["subs"][p["sub"]]
    if s["owner"] not in (None, h.acct["id"]):
        raise Fail(403, "Подписка принадлежит другому аккаунту", "not_owner")
    dev = next((d for d in s["hw"] if d["key"] == p["device"]), None)
    info = {"kind": "trust" if s["owner"] == h.acct["id"] else "claim",
            "device": dev["model"] if dev else "", "plan": s["plan"]}
    if h.body.get("confirm") is True:
        del S["pair_codes"][code]
        s["owner"] = h.acct["id"]
    return ok(pair=info)


@route("POST", "/api/web/logout", auth=False)
def logout(h):
    S["sessions"].pop(h.cookies().get("gv_s", ""), None)
    h.set_cookies.append("gv_s=; Path=/; Max-Age=0")
    return ok()


# ── account actions ───────────────────────────────────────────────────────────

@route("POST", "/api/web(?:/app/bot)?/extend")
def extend(h):
    s, days = h.my_sub(), h.arg("days", int)
    if days <= 0:
        raise Fail(400, "Неверное число дней", "bad_request")
    debit(h.acct, days * S["prices"]["day"], "extend", "Продление %s на %d дн." % (s["id"], days))
    s["expiry"] = max(s["expiry"], now()) + days * DAY
    return ok(balance=h.acct["balance"], expiry=s["expiry"])


@route("POST", "/api/web(?:/app/bot)?/gb")
def buy_gb(h):
    s, gb, key = h.my_sub(), h.arg("gb", int), h.arg("pool")
    p = s["pools"].get(key)
    if not p:
        raise Fail(400, "Нет такого пула трафика", "pool")
    if gb <= 0 or gb > p["max"] - p["limit_gb"] or gb > S["prices"].get("gb_month_max", 0) - h.acct["gb_bought"]:
        raise Fail(400, "Столько трафика докупить нельзя", "limit")
    debit(h.acct, gb * p["price"], "gb", "+%d ГБ (%s) для %s" % (gb, p["title"], s["id"]))
    p["limit_gb"] += gb
    h.acct["gb_bought"] += gb
    return ok(balance=h.acct["balance"])


@route("POST", "/api/web(?:/app/bot)?/devices")
def buy_devices(h):
    s, n = h.my_sub(), h.arg("count", int)
    if n <= 0 or s["devices"] + n > S["prices"]["devices_max"]:
        raise Fail(400, "Столько устройств добавить нельзя", "limit")
    debit(h.acct, n * S["prices"]["device"], "devices", "+%d устр. для %s" % (n, s["id"]))
    s["devices"] += n
    return ok(balance=h.acct["balance"])


@route("POST", r"/api/web/device/(remove|ban|unban)")
def device_site(h, act):
    return device_act(h, act)


@route("POST", "/api/web/app/bot/device")
def device_bot(h):
    act = h.arg("act")
    if act not in ("remove", "ban", "unban"):
        raise Fail(400, "Неизвестное действие", "bad_request")
    return device_act(h, act)


def device_act(h, act):
    s, key = h.my_sub(), h.arg("device")
    src, dst = (s["hwb"], s["hw"]) if act == "unban" else (s["hw"], s["hwb"])
    d = next((d for d in src if d["key"] == key), None)
    if not d:
        raise Fail(404, "Устройство не найдено", "device")
    src.remove(d)
    if act != "remove":
        dst.append(d)
    if act != "unban" and s["owner_device"] == key:
        s["owner_device"] = None
    return ok()


@route("POST", r"/sub/([^/]+)/freeze", auth=False)
def freeze(h, sid):
    s = S["subs"].get(sid)
    if not s:
        raise Fail(404, "Подписка не найдена", "unknown_sub")
    if not h.hwid():
        raise Fail(400, "Приложение не назвало устройство", "no_device_id", url=here() + "/cab")
    if s["owner_device"] != device_key(h.hwid()):
        raise Fail(403, "Заморозить можно только с первого устройства подписки", "not_owner_device",
                   url=here() + "/cab")
    op, st = h.arg("op"), freeze_json(s)
    if op == "freeze":
        if not st["can_freeze"]:
            raise Fail(409, "Сейчас заморозить нельзя", st["reason"] or "freeze", freeze=st)
        days = st["next_days"]
        s["budget_left"] -= days
        s["frozen_until"] = now() + days * DAY
        s["expiry"] += days * DAY  # the paid term stands still while frozen
        msg = "Подписка заморожена на %d дн." % days
    elif op == "unfreeze":
        if not st["frozen"]:
            raise Fail(409, "Подписка не заморожена", "not_frozen", freeze=st)
        left = s["frozen_until"] - now()
        s["budget_left"] += -(-left // DAY)  # unused days, a started day counted whole
        s["expiry"] -= left
        s["frozen_until"] = 0
        msg = "Подписка разморожена"
    elif op == "status":
        msg = ""
    else:
        raise Fail(400, "Неизвестная операция", "bad_request")
    return ok(freeze=freeze_json(s), message=msg)


@route("POST", "/api/web/sub/hide")
def hide(h):
    h.my_sub()["hidden"] = True
    return ok()


def quote_of(plan_id, promo):
    p = plan_of(plan_id)
    if not p:
        raise Fail(404, "Нет такого тарифа", "plan")
    base, code = p["amount"], (promo or "").strip().upper()
    if code and code not in S["promos"]:
        raise Fail(400, "Промокод не найден", "promo", reason="unknown", discount=0, total=base,
                   amount=base, percent=0, base=base)
    percent = S["promos"].get(code, 0) if code else 0
    discount = base * percent // 100
    return p, {"discount": discount, "total": base - discount, "amount": base - discount,
               "percent": percent, "base": base}


@route("POST", "/api/web/promo")
def promo_site(h):
    return ok(**quote_of(h.arg("plan_id"), h.body.get("code"))[1])


@route("POST", "/api/web/app/bot/quote")
def promo_bot(h):
    return ok(**quote_of(h.arg("plan_id"), h.body.get("promo"))[1])


def checkout_plan(h, bot):
    sid = h.body.get("sub_id")
    s = h.my_sub(sid=sid) if sid else None
    p, q = quote_of(h.arg("plan_id"), h.body.get("promo"))
    title = "%s: %s" % ("Продление" if s else "Новая подписка", p["title"])
    promo = (h.body.get("promo") or "").strip().upper() or None
    if h.body.get("use_balance") is True:
        debit(h.acct, q["total"], "plan", title)
        if s:
            s["expiry"] = max(s["expiry"], now()) + p["days"] * DAY
            s.update(plan=p["title"], plan_id=p["id"])
        else:
            new_sub(h.acct["id"], p)
        o = new_order(h.acct, "plan", q["total"], title, sid, p["id"], promo, bot, "issued")
        o["balance_used"] = q["total"]
        return ok(paid=True, order_id=o["id"], balance=h.acct["balance"])
    o = new_order(h.acct, "plan", q["total"], title, sid, p["id"], promo, bot)
    return {"redirect": o["url"], "order": {"id": o["id"], "amount": o["amount"]}}


@route("POST", "/api/web/checkout")
def checkout(h):
    if h.body.get("kind") == "topup":
        amount, r = h.arg("amount", int), S["topup"]
        if not r["min"] <= amount <= r["max"]:
            raise Fail(400, "Сумма от %d до %d ₽" % (r["min"], r["max"]), "amount")
        o = new_order(h.acct, "topup", amount, "Пополнение баланса")
        return ok(redirect=o["url"], order={"id": o["id"], "amount": amount})
    return ok(**checkout_plan(h, False))


@route("POST", "/api/web/app/bot/checkout")
def checkout_bot(h):
    return ok(result=checkout_plan(h, True))


@route("POST", "/api/web/trial")
def trial(h):
    raise Fail(403, "Пробный период недоступен", "trial_unavailable")


def my_order(h, oid):
    o = S["orders"].get(oid)
    if not o or o["account"] != h.acct["id"]:
        raise Fail(404, "Заказ не найден", "order")
    return o


def cancel(h, oid):
    o = my_order(h, oid)
    if o["status"] not in ("new", "awaiting"):
        raise Fail(409, "Заказ уже не отменить", "order_state", status=o["status"])
    o["status"] = "cancelled"
    return ok(status="cancelled")


@route("POST", r"/api/web/order/([^/]+)/cancel")
def cancel_site(h, oid):
    return cancel(h, oid)


@route("POST", "/api/web/app/bot/cancel")
def cancel_bot(h):
    return cancel(h, h.arg("order_id"))


@route("GET", r"/api/web/order/([^/]+)")
def order_site(h, oid):
    o = my_order(h, oid)
    return ok(status=o["status"], title=o["title"], amount=o["amount"], url=order_json(o)["url"])


@route("POST", "/api/web/app/bot/order")
def order_bot(h):
    return ok(order=order_json(my_order(h, h.arg("order_id"))))


@route("GET", r"/pay/([^/]+)", auth=False)
def pay_page(h, oid):
    o = S["orders"].get(oid)
    if not o:
        return h.page(404, "Заказ не найден", "")
    return h.page(200, "Оплата недоступна",
                  "Заказ %s (%s, %d ₽): %s. Это заглушка сервиса аккаунтов: оплатить здесь нельзя, "
                  "заказ останется неоплаченным." % (html.escape(o["id"]), html.escape(o["title"]),
                                                     o["amount"], html.escape(o["status"])))


@route("POST", "/api/web(?:/transfer/new|/app/bot/transfer)")
def transfer_new(h):
    s = h.my_sub()
    code = secrets.token_hex(4).upper()
    S["transfers"][code] = {"sub": s["id"], "from": h.acct["id"], "exp": now() + TRANSFER_MS}
    return ok(link="%s/transfer?xfer=%s" % (here(), code), code=code, ttl=TRANSFER_MS // 1000)


@route("POST", "/api/web/transfer/claim")
def transfer_claim(h):
    code = h.arg("code").upper()
    t = S["transfers"].get(code)
    s = S["subs"].get(t["sub"]) if t and t["exp"] > now() else None
    if not s or s["owner"] != t["from"]:
        raise Fail(404, "Код переноса не найден или устарел", "transfer")
    if s["owner"] == h.acct["id"]:
        raise Fail(400, "Эта подписка уже ваша", "own")
    del S["transfers"][code]
    s.update(owner=h.acct["id"], hidden=False, owner_device=None)
    return ok(subs=subs_of(h.acct))


@route("GET", "/transfer", auth=False)
def transfer_page(h):
    return h.page(200, "Перенос подписки", "Код переноса: <b>%s</b>. Введите его в приложении."
                  % html.escape(h.query.get("xfer", "")))


@route("GET", "/cab", auth=False)
def cab_page(h):
    return h.page(200, "Кабинет Ghostly", "Вход по этой ссылке делает приложение.")


@route("POST", "/api/web/password")
def password(h):
    if h.sess["scope"] != "full":
        raise Fail(403, "Сменить пароль можно после обычного входа", "scope")
    a, old, new = h.acct, str(h.body.get("old", "")), h.arg("new")
    if a["hash"] and not hmac.compare_digest(hash_pw(old, a["salt"])[1], a["hash"]):
        raise Fail(400, "Старый пароль неверен", "password")
    if len(new) < 6:
        raise Fail(400, "Пароль слишком короткий (от 6 символов)", "weak")
    a["salt"], a["hash"] = hash_pw(new)
    for t in [t for t, x in S["sessions"].items() if x["account"] == a["id"] and x is not h.sess]:
        del S["sessions"][t]
    return ok()


@route("POST", "/api/web/sessions/revoke")
def revoke(h):
    if h.sess["scope"] != "full":
        raise Fail(403, "Завершать сессии можно после обычного входа", "scope")
    sid = h.arg("id")
    gone = [t for t, x in S["sessions"].items() if x["account"] == h.acct["id"] and
            (x["id"] == sid or sid == "all" and x is not h.sess)]
    if not gone and sid != "all":
        raise Fail(404, "Сессия не найдена", "session")
    for t in gone:
        del S["sessions"][t]
    return ok(revoked=len(gone))


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the Ghostly account service")
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--seed", help="initial state JSON (see the top of this file)")
    ap.add_argument("--sub-base", default="http://127.0.0.1:8808/sub/",
                    help="subscription urls are <sub-base><sub id>")
    o = ap.parse_args()
    seed = {}
    if o.seed:
        with open(o.seed, encoding="utf-8") as f:
            seed = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", o.port), Handler)
    server.daemon_threads = True
    PORT[0] = server.server_address[1]
    load(seed, o.sub_base)
    print("listening on %d" % PORT[0], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
