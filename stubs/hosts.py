#!/usr/bin/env python3
"""A stand-in for the outside hosts Ghostly talks to, which can't be had here: the subscription
host, the DNS-over-HTTPS resolvers, the ping/probe URL, the update host and the quality report host. One stdlib HTTP server
on 127.0.0.1 serves them all from the files under stubs/ and its own in-memory state.

    python3 stubs/hosts.py [--port N] [--update-version V]

Prints "listening on <port>" as its first line. Paths:
  GET /sub/<name>[?flag=base64]    subscription file stubs/subs/<name>, with subscription-userinfo
  GET /dns-query?type=A&name=<h>   DoH JSON, resolved with the OS resolver (IPv4)
  GET /resolve?type=A&name=<h>     the same
  GET /generate_204                204, empty
  GET /update/release.json         {"version","size","sha256","notes"} of stubs/update/Ghostly-setup.exe
  GET /update/Ghostly-setup.exe    the file, honouring Range: bytes=N- (206)
  POST /api/web/app/q              a quality report batch (JSON): printed as one line, answered 204
"""
import argparse
import base64
import hashlib
import json
import os
import re
import socket
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
SUBS = os.path.join(HERE, "subs")
UPDATE = os.path.join(HERE, "update")
SETUP = "Ghostly-setup.exe"

lock = threading.Lock()
infos = {}  # subscription name -> its counters, read from the .info sidecar on first fetch
release = {}


def load_info(name):
    """The counters of one subscription, kept in memory once read so downloads add up."""
    with lock:
        if name in infos:
            return infos[name]
        path = os.path.join(SUBS, name + ".info")
        info = {}
        if os.path.isfile(path):
            with open(path, encoding="utf-8") as f:
                info = json.load(f)
        if "expire_days" in info:
            info["expire"] = int(time.time() + float(info.pop("expire_days")) * 86400)
        for k in ("upload", "download", "total", "expire"):
            info[k] = int(info.get(k, 0))
        infos[name] = info
        return info


def header_text(value):
    """Header values go out as latin-1; other text is sent the usual "base64:" way."""
    value = str(value)
    try:
        value.encode("latin-1")
        return value
    except UnicodeEncodeError:
        return "base64:" + base64.b64encode(value.encode("utf-8")).decode()


def load_release(version):
    with open(os.path.join(UPDATE, SETUP), "rb") as f:
        data = f.read()
    with open(os.path.join(UPDATE, "release.txt"), encoding="utf-8") as f:
        lines = [l.rstrip("\n") for l in f]
    notes = [l for l in lines[1:] if l.strip()]
    release.update(version=version or lines[0].strip(), size=len(data),
                   sha256=hashlib.sha256(data).hexdigest(), notes=notes)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("hosts: " + (fmt % args) + "\n")

    def send(self, code, body=b"", ctype="text/plain; charset=utf-8", headers=()):
        self.send_response(code)
        for k, v in headers:
            self.send_header(k, v)
        if code != 204:
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD" and code != 204:
            self.wfile.write(body)

    def send_json(self, obj, ctype="application/json"):
        self.send(200, json.dumps(obj, ensure_ascii=False).encode("utf-8"), ctype)

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urlsplit(self.path)
        path, query = unquote(url.path), parse_qs(url.query)
        if path == "/":
            self.send(200, INDEX.encode())
        elif path.startswith("/sub/"):
            self.subscription(path[len("/sub/"):], query)
        elif path in ("/dns-query", "/resolve"):
            self.doh(query)
        elif path == "/generate_204":
            self.send(204)
        elif path == "/update/release.json":
            self.send_json(release)
        elif path == "/update/" + SETUP:
            self.setup_file()
        else:
            self.send(404, b"not found\n")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if urlsplit(self.path).path != "/api/web/app/q":
            self.send(404, b"not found\n")
            return
        try:
            batch = json.loads(body)
        except ValueError:
            self.send(400, b"not JSON\n")
            return
        print("quality report: " + json.dumps(batch, ensure_ascii=False, separators=(",", ":")), flush=True)
        self.send(204)

    def subscription(self, name, query):
        file = os.path.join(SUBS, name)
        if not name or "/" in name or name.startswith(".") or name.endswith(".info") \
                or not os.path.isfile(file):
            self.send(404, b"no such subscription\n")
            return
        with open(file, "rb") as f:
            body = f.read()
        if query.get("flag", [""])[0] == "base64" and not name.endswith(".b64"):
            body = base64.b64encode(body) + b"\n"
        info = load_info(name)
        with lock:
            if self.command == "GET":
                info["download"] += len(body)
            headers = [("subscription-userinfo", "upload=%d; download=%d; total=%d; expire=%d"
                        % (info["upload"], info["download"], info["total"], info["expire"]))]
            for k in ("profile-title", "profile-update-interval"):
                if k in info:
                    headers.append((k, header_text(info[k])))
        ctype = "application/json; charset=utf-8" if body.lstrip()[:1] == b"{" else "text/plain; charset=utf-8"
        self.send(200, body, ctype, headers)

    def doh(self, query):
        name = query.get("name", [""])[0].rstrip(".")
        rtype = query.get("type", ["A"])[0].upper()
        question = [{"name": name + ".", "type": 1}]
        ips = []
        if name and rtype in ("A", "1"):
            try:
                for *_, addr in socket.getaddrinfo(name, None, socket.AF_INET, socket.SOCK_STREAM):
                    if addr[0] not in ips:
                        ips.append(addr[0])
            except (socket.gaierror, UnicodeError):
                pass
        if not ips:
            self.send_json({"Status": 3, "Question": question}, "application/dns-json")
            return
        answer = [{"name": name + ".", "type": 1, "TTL": 300, "data": ip} for ip in ips]
        self.send_json({"Status": 0, "Question": question, "Answer": answer}, "application/dns-json")

    def setup_file(self):
        with open(os.path.join(UPDATE, SETUP), "rb") as f:
            data = f.read()
        size = len(data)
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
        if not m or (m.group(1) == "" and m.group(2) == ""):
            self.send(200, data, "application/octet-stream", [("Accept-Ranges", "bytes")])
            return
        if m.group(1) == "":  # bytes=-N: the last N bytes
            start, end = max(0, size - int(m.group(2))), size - 1
        else:
            start = int(m.group(1))
            end = min(int(m.group(2)), size - 1) if m.group(2) else size - 1
        if start >= size or start > end:
            self.send(416, b"", "application/octet-stream", [("Content-Range", "bytes */%d" % size)])
            return
        self.send(206, data[start:end + 1], "application/octet-stream",
                  [("Accept-Ranges", "bytes"), ("Content-Range", "bytes %d-%d/%d" % (start, end, size))])


INDEX = """Ghostly hosts stand-in (stubs/hosts.py)
GET /sub/<name>[?flag=base64]   subscription file from stubs/subs/ with subscription-userinfo
GET /dns-query?type=A&name=<h>  DNS over HTTPS, JSON (application/dns-json)
GET /resolve?type=A&name=<h>    the same
GET /generate_204               204, empty
GET /update/release.json        {"version","size","sha256","notes"}
GET /update/Ghostly-setup.exe   the installer (Range: bytes=N- gives 206)
POST /api/web/app/q             quality reports, printed one batch a line
"""


def main():
    ap = argparse.ArgumentParser(description="Stand-in for Ghostly's outside hosts")
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--update-version", default=None)
    args = ap.parse_args()
    load_release(args.update_version)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("listening on %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
