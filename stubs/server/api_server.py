#!/usr/bin/env python3
"""Stands in for the app's backend API (ApiService.java: https://vpnapp.example/api/ and its reserve).

Start: python3 stubs/server/api_server.py [--port PORT] [--data FILE] [--log]
Serves http://127.0.0.1:PORT/api/<name>.php (and the same under /api/reserve/, the app's reserve
host). Accounts, tokens, purchases, gifts, own locations, feedback and debug reports live in memory.
Locations, settings, plans, promo codes and gifts come from data.json. Each location's host is
loopback and its port is a plain TCP socket this process accepts and holds open ("port": "auto"),
or a port nobody listens on ("closed"). Prints "api server on http://127.0.0.1:PORT/api/" when ready.
"""
import argparse
import json
import os
import re
import secrets
import socket
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote_plus, urlsplit

MB = 1024 * 1024
DAY = 86400
EMAIL_RE = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")


class HttpError(Exception):
    def __init__(self, code, body=None):
        Exception.__init__(self, code)
        self.code = code
        self.body = body


def hold_connection(conn):
    """Keeps an accepted connection open until the peer closes it."""
    with conn:
        try:
            while conn.recv(4096):
                pass
        except OSError:
            pass


def accept_and_hold(sock):
    while True:
        conn, _ = sock.accept()
        threading.Thread(target=hold_connection, args=(conn,), daemon=True).start()


def open_port(host, port):
    """Listens on port ("auto" = a free one) and returns the port number."""
    sock = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    sock.bind((host, 0 if port == "auto" else int(port)))
    sock.listen(16)
    threading.Thread(target=accept_and_hold, args=(sock,), daemon=True).start()
    return sock.getsockname()[1]


def closed_port(host, taken):
    """A port that was free a moment ago, is not one of ours and that nobody listens on."""
    while True:
        sock = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
        sock.bind((host, 0))
        port = sock.getsockname()[1]
        sock.close()
        if port not in taken:
            return port


def png(colors, width=24, height=16):
    """A flag image: one horizontal stripe per hex colour."""
    rows = b""
    for y in range(height):
        rgb = bytes.fromhex(colors[y * len(colors) // height])
        rows += b"\x00" + rgb * width

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


class Backend:
    def __init__(self, data, base):
        self.data = data
        self.base = base
        self.lock = threading.Lock()
        self.accounts = {}   # email -> account dict
        self.tokens = {}     # token -> email
        self.purchases = {}  # purchase token -> email
        self.coupons = {}    # referral coupon -> email
        self.feedback = []
        self.debug_reports = []
        host = data["host"]
        self.locations = [dict(loc, name=host) for loc in data["locations"]]
        for loc in self.locations:
            if loc["port"] != "closed":
                loc["port"] = open_port(host, loc["port"])
        self.cloud_port = open_port(host, data["cloud"]["port"])
        taken = {loc["port"] for loc in self.locations} | {self.cloud_port}
        for loc in self.locations:
            if loc["port"] == "closed":
                loc["port"] = closed_port(host, taken)

    # ---- accounts
    def new_account(self, email, auto):
        coupon = secrets.token_hex(4).upper()
        acc = {"email": email, "password": secrets.token_urlsafe(9), "auto": auto, "coupon": coupon,
               "vpn_password": secrets.token_urlsafe(12), "limitmb": float(self.data["free_limitmb"]),
               "usage": 0.0, "subs": [], "gifts": set(), "own": {}, "trial": 0,
               "stats": {"ads_banners_off": 0, "mb_safed": 0, "attempts_blocked": 0}}
        self.accounts[email] = acc
        self.coupons[coupon] = email
        return acc

    def issue_token(self, acc):
        token = secrets.token_hex(16)
        self.tokens[token] = acc["email"]
        return token

    def account(self, token):
        email = self.tokens.get(token)
        if email is None:
            raise HttpError(401)
        return self.accounts[email]

    def add_sub(self, acc, sku, days, amount, trial):
        acc["subs"] = [s for s in acc["subs"] if s["name"] != sku]
        acc["subs"].insert(0, {"name": sku, "amount": amount, "expires": time.time() + days * DAY})
        if trial:
            acc["trial"] = 1

    def products(self, acc):
        now = time.time()
        out = [{"name": s["name"], "recurringamount": s["amount"],
                "remaining_days": round(max(0.0, (s["expires"] - now) / DAY), 2),
                "status": "Active" if s["expires"] > now else "Terminated",
                "password": acc["vpn_password"]} for s in acc["subs"]]
        out.append({"name": self.data["free_product"], "recurringamount": 0, "remaining_days": 0,
                    "status": "Active", "password": acc["vpn_password"]})
        return out

    def user_info(self, acc, token):
        return {"limitmb": acc["limitmb"], "recurringamount": self.products(acc)[0]["recurringamount"],
                "usage": acc["usage"], "products": self.products(acc), "token": token,
                "aff_url": self.data["aff_url"].replace("{coupon}", acc["coupon"]),
                "aff_coupone": acc["coupon"]}

    def plan(self, sku):
        for plan in self.data["plans"]:
            if plan["sku_contains"] in sku:
                return plan
        return {"days": 30, "amount": 0.99}

    # ---- configs
    def ovpn(self, port, proto):
        text = "\n".join(self.data["ovpn"]) + "\n"
        return text.replace("{host}", self.data["host"]).replace("{port}", str(port)).replace("{proto}", proto)

    def location_json(self, loc):
        return {"id": loc["id"], "country": loc["country"], "city": loc["city"], "name": loc["name"],
                "flag": self.base + "flags/" + loc["flag"] + ".png", "x": loc["x"], "y": loc["y"]}

    # ---- endpoints; p: request parameters, ip: caller's address
    def autoregister(self, p, ip):
        acc = self.new_account("auto-%s@autouser.example" % secrets.token_hex(6), True)
        return dict(self.user_info(acc, self.issue_token(acc)), email=acc["email"], password=acc["password"])

    def authenticate(self, p, ip):
        acc = self.accounts.get(p.get("email", ""))
        if acc is None or acc["password"] != p.get("password"):
            raise HttpError(401)
        return self.user_info(acc, self.issue_token(acc))

    def register(self, p, ip):
        email = p.get("email", "").strip()
        if not EMAIL_RE.match(email):
            raise HttpError(400)
        if email in self.accounts:
            raise HttpError(403)
        code = p.get("c")
        promo = self.data["promo_codes"].get(code) if code else None
        referrer = self.coupons.get(code) if code else None
        if code and promo is None and referrer is None:
            raise HttpError(404)
        acc = self.new_account(email, False)
        if promo:
            acc["limitmb"] += promo.get("limitmb", 0)
            if "sku" in promo:
                self.add_sub(acc, promo["sku"], promo["days"], self.plan(promo["sku"])["amount"], False)
        if referrer:
            acc["limitmb"] += self.data["referral_limitmb"]
            self.accounts[referrer]["limitmb"] += self.data["referral_limitmb"]
        # Stands for the e-mail carrying the password.
        print("register: email=%s password=%s" % (email, acc["password"]), flush=True)
        return self.user_info(acc, self.issue_token(acc))

    def list_locations(self, p, ip):
        if "token" in p:  # the onboarding map asks before the user has a token
            self.account(p.get("token"))
        # The data file's list of now, as a real backend's list may change while the app runs.
        with open(self.data_path, encoding="utf-8") as f:
            order = [loc["id"] for loc in json.load(f)["locations"]]
        by_id = {loc["id"]: loc for loc in self.locations}
        return {"data": [self.location_json(by_id[i]) for i in order if i in by_id]}

    def location(self, p, ip):
        self.account(p.get("token"))
        for loc in self.locations:
            if loc["id"] == p.get("id"):
                return {"data": self.ovpn(loc["port"], loc["proto"])}
        raise HttpError(404)

    def get_cloud(self, p, ip):
        self.account(p.get("token"))
        return {"data": self.ovpn(self.cloud_port, self.data["cloud"]["proto"])}

    def get_geo_ip(self, p, ip):
        self.account(p.get("token"))
        with open(self.data_path, encoding="utf-8") as f:  # read again on each request, as settings
            geo = next((g for g in json.load(f)["geo"] if ip.startswith(g["prefix"])), None)
        if geo is None:  # the lookup knows nothing of this address
            raise HttpError(500)
        return {"ip": ip, "city": geo["city"], "country": geo["country"]}

    def stats(self, p, ip):
        acc = self.account(p.get("token"))
        return dict(acc["stats"], mb_safed=int(acc["usage"] / MB))

    def check_connect(self, p, ip):
        return {"success": 1}

    def check_settings_android(self, p, ip):
        # Read again on each request, as a real backend's config may change while the app runs.
        with open(self.data_path, encoding="utf-8") as f:
            return json.load(f)["settings"]

    def check_limit(self, p, ip):
        acc = self.account(p.get("token"))
        return {"limitmb": acc["limitmb"], "usage": acc["usage"], "success": 1}

    def get_product(self, p, ip):
        acc = self.account(p.get("token"))
        return {"success": "1", "limitmb": str(acc["limitmb"]), "products": self.products(acc), "trial": acc["trial"]}

    def check_purchase_android(self, p, ip):
        acc = self.account(p.get("token"))
        sku, purchase = p.get("period", ""), p.get("transaction_id", "")
        if not sku or not purchase:
            raise HttpError(400)
        plan = self.plan(sku)
        trial = re.match(r"trial(\d+)day", sku)
        self.add_sub(acc, sku, int(trial.group(1)) if trial else plan["days"], plan["amount"], trial is not None)
        self.purchases[purchase] = acc["email"]
        return {"products": self.products(acc)}

    def restore_account(self, p, ip):
        email = self.purchases.get(p.get("id_token"))
        if email is None:
            raise HttpError(404)
        acc = self.accounts[email]
        return dict(self.user_info(acc, self.issue_token(acc)), email=email, password=acc["password"])

    def restore(self, p, ip):
        acc = self.account(p.get("i"))
        if not any(s["amount"] > 0 for s in acc["subs"]):
            raise HttpError(404)
        return {"success": 1}

    def prices(self, p, ip):
        return {"data": [{"name": pl["sku_contains"], "price": pl["amount"]} for pl in self.data["plans"]]}

    def add_gift(self, p, ip):
        acc = self.account(p.get("token"))
        service = p.get("service")
        if service not in self.data["gifts"]:
            raise HttpError(400)
        if service in acc["gifts"]:
            raise HttpError(405)
        acc["gifts"].add(service)
        acc["limitmb"] += self.data["gifts"][service]
        return {"success": 1}

    def post_feedback(self, p, ip):
        # The app URL-encodes the message itself before the request encodes it again.
        self.feedback.append({"id": p.get("id"), "email": p.get("email"),
                              "message": unquote_plus(p.get("message", ""))})
        print("feedback: %s" % json.dumps(self.feedback[-1]), flush=True)
        return None

    def debug_android(self, p, ip):
        self.debug_reports.append(dict(p, ip_seen=ip))
        print("debug report: %s" % json.dumps(self.debug_reports[-1]), flush=True)
        return None

    def own_fields(self, p):
        return {"name": p.get("name", ""), "type": p.get("type"), "login": p.get("login"),
                "password": p.get("password"), "config": p.get("config"),
                "save_locally": int(p.get("save_locally", 0))}

    def add_own_location(self, p, ip):
        acc = self.account(p.get("token"))
        if not p.get("name"):
            raise HttpError(400)
        if p["name"] in acc["own"]:
            raise HttpError(403)
        acc["own"][p["name"]] = self.own_fields(p)
        return {"success": 1}

    def edit_own_location(self, p, ip):
        acc = self.account(p.get("token"))
        if p.get("name") not in acc["own"]:
            raise HttpError(404)
        acc["own"][p["name"]] = self.own_fields(p)
        return {"success": 1}

    def get_own_location(self, p, ip):
        acc = self.account(p.get("token"))
        return {"data": list(acc["own"].values())}

    def del_own_location(self, p, ip):
        acc = self.account(p.get("token"))
        if acc["own"].pop(p.get("name"), None) is None:
            raise HttpError(404)
        return {"success": 1}


# <name>.php -> Backend method
ENDPOINTS = {name: getattr(Backend, name) for name in (
    "autoregister", "authenticate", "register", "location", "get_cloud", "get_geo_ip", "stats",
    "check_connect", "check_settings_android", "check_limit", "get_product", "check_purchase_android",
    "restore_account", "restore", "prices", "add_gift", "post_feedback", "debug_android",
    "add_own_location", "edit_own_location", "get_own_location", "del_own_location")}
ENDPOINTS["locations"] = Backend.list_locations


class Handler(BaseHTTPRequestHandler):
    backend = None
    verbose = False

    def log_message(self, fmt, *args):
        if self.verbose:
            BaseHTTPRequestHandler.log_message(self, fmt, *args)

    def do_GET(self):
        self.handle_request()

    def do_POST(self):
        self.handle_request()

    def params(self, query):
        p = {k: v[0] for k, v in parse_qs(query, keep_blank_values=True).items()}
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        if body:
            if "json" in (self.headers.get("Content-Type") or ""):
                p.update({k: str(v) for k, v in json.loads(body.decode("utf-8")).items()})
            else:
                p.update({k: v[0] for k, v in parse_qs(body.decode("utf-8"), keep_blank_values=True).items()})
        return p

    def send(self, code, body, kind="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_request(self):
        url = urlsplit(self.path)
        path = url.path
        for prefix in ("/api/reserve/", "/api/"):
            if path.startswith(prefix):
                path = path[len(prefix):]
                break
        else:
            return self.send(404, b"")
        p = self.params(url.query)
        ip = self.client_address[0]
        if path in ("ip", "ip/"):  # stands for api.ipify.org
            if p.get("format") == "json":
                return self.send(200, json.dumps({"ip": ip}).encode())
            return self.send(200, ip.encode(), "text/plain")
        flag = re.match(r"flags/(\w+)\.png$", path)
        if flag and flag.group(1) in self.backend.data["flags"]:
            return self.send(200, png(self.backend.data["flags"][flag.group(1)]), "image/png")
        name = path[:-4] if path.endswith(".php") else None
        if name not in ENDPOINTS:
            return self.send(404, b"")
        try:
            with self.backend.lock:
                answer = ENDPOINTS[name](self.backend, p, ip)
        except HttpError as e:
            return self.send(e.code, b"")
        self.send(200, b"" if answer is None else json.dumps(answer).encode())


def main():
    parser = argparse.ArgumentParser(description="Replacement API server for the app")
    parser.add_argument("--port", type=int, default=8765, help="0 picks a free port")
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    parser.add_argument("--log", action="store_true", help="log each request to stderr")
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        data = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    base = "http://127.0.0.1:%d/api/" % server.server_address[1]
    Handler.backend = Backend(data, base)
    Handler.backend.data_path = args.data
    Handler.verbose = args.log
    print("api server on " + base, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
