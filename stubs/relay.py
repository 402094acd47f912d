"""Shared proxy code of the core stand-ins `stubs/xray` and `stubs/mihomo` (stand-ins for the real
Xray and Mihomo cores, which cannot be had here).

Opens SOCKS5 (RFC 1928, user/password per RFC 1929), HTTP proxy (CONNECT and absolute-URI requests,
Proxy-Authorization Basic) and mixed (both on one port) listeners and relays every connection
directly to the requested destination, as a `freedom`/DIRECT outbound would, or through the SOCKS5
proxy that `upstream` names for it. Counts the relayed
bytes so mihomo's /traffic and xray's stats API can report them. Python 3 standard library only.
"""
import base64
import ipaddress
import socket
import struct
import sys
import threading
from urllib.parse import urlsplit

CONNECT_TIMEOUT = 10

_print_lock = threading.Lock()


def log(line):
    with _print_lock:
        sys.stdout.write(line + "\n")
        sys.stdout.flush()


class Meter:
    """Running totals of relayed bytes: up = client to destination, down = destination to client."""

    def __init__(self):
        self.lock = threading.Lock()
        self.up = 0
        self.down = 0

    def add(self, up, down):
        with self.lock:
            self.up += up
            self.down += down

    def totals(self):
        with self.lock:
            return self.up, self.down

    def read(self, which, reset=False):
        """One total, "up" or "down", zeroed after reading when reset."""
        with self.lock:
            value = getattr(self, which)
            if reset:
                setattr(self, which, 0)
            return value


REFUSE = "refuse"  # a route's answer for a refused destination (a blackhole/REJECT route)


def serve(sock, handle):
    """Accepts on sock until it closes, handling each connection, handle(conn, peer), on a thread of its own."""
    def accept():
        while True:
            try:
                conn, peer = sock.accept()
            except OSError:
                return
            threading.Thread(target=handle, args=(conn, peer), daemon=True).start()
    threading.Thread(target=accept, daemon=True).start()


class Listener:
    """One proxy listener. kind: 'socks', 'http' or 'mixed'; users: {user: pass} or None for no auth;
    route(host, port) -> None goes direct, REFUSE refuses the destination, a {server, port, username,
    password} SOCKS5 proxy is the way to reach it through; say(text) logs."""

    def __init__(self, name, kind, host, port, users=None, meter=None, route=None, say=log):
        self.name, self.kind, self.users = name, kind, users or None
        self.meter, self.route, self.say = meter, route, say
        family = socket.AF_INET6 if ":" in host else socket.AF_INET
        s = socket.socket(family, socket.SOCK_STREAM)
        s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)  # as Go listeners do; a listening port still fails
        try:
            s.bind((host, port))
            s.listen(128)
        except OSError:
            s.close()
            raise
        self.sock = s
        self.addr = "%s:%d" % (host, s.getsockname()[1])
        serve(s, self._handle)

    def _handle(self, conn, peer):
        try:
            conn.settimeout(30)
            first = conn.recv(1, socket.MSG_PEEK)
            if not first:
                return
            if first[0] == 5 and self.kind in ("socks", "mixed"):
                self._socks(conn, peer)
            elif first[0] != 5 and self.kind in ("http", "mixed"):
                self._http(conn, peer)
            else:
                self.say("[%s] %s:%d rejected: unknown protocol" % (self.name, peer[0], peer[1]))
        except (OSError, ValueError) as e:
            self.say("[%s] %s:%d error: %s" % (self.name, peer[0], peer[1], e))
        finally:
            conn.close()

    # --- SOCKS5 ---------------------------------------------------------------------------------
    def _socks(self, conn, peer):
        ver, n = _recv_exact(conn, 2)
        methods = _recv_exact(conn, n)
        want = 2 if self.users else 0
        if want not in methods:
            conn.sendall(b"\x05\xff")
            self.say("[%s] %s:%d rejected: no acceptable auth method" % (self.name, peer[0], peer[1]))
            return
        conn.sendall(bytes([5, want]))
        if want == 2:
            _, ulen = _recv_exact(conn, 2)
            user = _recv_exact(conn, ulen).decode("utf-8", "replace")
            plen = _recv_exact(conn, 1)[0]
            pw = _recv_exact(conn, plen).decode("utf-8", "replace")
            if self.users.get(user) != pw:
                conn.sendall(b"\x01\x01")
                self.say("[%s] %s:%d rejected: invalid user %s" % (self.name, peer[0], peer[1], user))
                return
            conn.sendall(b"\x01\x00")
        _, cmd, _, atyp = _recv_exact(conn, 4)
        if atyp == 1:
            host = socket.inet_ntop(socket.AF_INET, _recv_exact(conn, 4))
        elif atyp == 3:
            host = _recv_exact(conn, _recv_exact(conn, 1)[0]).decode("idna")
        elif atyp == 4:
            host = socket.inet_ntop(socket.AF_INET6, _recv_exact(conn, 16))
        else:
            conn.sendall(b"\x05\x08\x00\x01\x00\x00\x00\x00\x00\x00")
            return
        port = struct.unpack("!H", _recv_exact(conn, 2))[0]
        if cmd != 1:  # only CONNECT; UDP ASSOCIATE and BIND are refused
            conn.sendall(b"\x05\x07\x00\x01\x00\x00\x00\x00\x00\x00")
            self.say("[%s] %s:%d rejected: command %d not supported" % (self.name, peer[0], peer[1], cmd))
            return
        remote, code = self._open(peer, "socks", host, port)
        if remote is None:
            conn.sendall(bytes([5, code, 0, 1, 0, 0, 0, 0, 0, 0]))
            return
        bound = remote.getsockname()
        ip = ipaddress.ip_address(bound[0])
        conn.sendall(bytes([5, 0, 0, 1 if ip.version == 4 else 4]) + ip.packed + struct.pack("!H", bound[1]))
        self._relay(conn, remote)

    # --- HTTP proxy -----------------------------------------------------------------------------
    def _http(self, conn, peer):
        buf = b""
        while b"\r\n\r\n" not in buf:
            chunk = conn.recv(65536)
            if not chunk:
                return
            buf += chunk
            if len(buf) > 65536:
                conn.sendall(b"HTTP/1.1 431 Request Header Fields Too Large\r\nConnection: close\r\n\r\n")
                return
        head, rest = buf.split(b"\r\n\r\n", 1)
        lines = head.decode("latin-1").split("\r\n")
        parts = lines[0].split(" ")
        if len(parts) != 3:
            conn.sendall(b"HTTP/1.1 400 Bad Request\r\nConnection: close\r\n\r\n")
            return
        method, target, version = parts
        headers = [h for h in lines[1:] if h]
        if self.users and not self._basic_ok(headers):
            conn.sendall(b"HTTP/1.1 407 Proxy Authentication Required\r\n"
                         b"Proxy-Authenticate: Basic realm=\"proxy\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
            self.say("[%s] %s:%d rejected: proxy authentication required" % (self.name, peer[0], peer[1]))
            return
        if method == "CONNECT":
            host, _, port = target.rpartition(":")
            host = host.strip("[]")
            if not host or not port.isdigit():
                conn.sendall(b"HTTP/1.1 400 Bad Request\r\nConnection: close\r\n\r\n")
                return
            remote, _ = self._open(peer, "http", host, int(port))
            if remote is None:
                conn.sendall(b"HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                return
            conn.sendall(b"HTTP/1.1 200 Connection established\r\n\r\n")
            if rest:
                remote.sendall(rest)
                self._count(len(rest), 0)
            self._relay(conn, remote)
            return
        url = urlsplit(target)
        if url.scheme != "http" or not url.hostname:
            conn.sendall(b"HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
            return
        remote, _ = self._open(peer, "http", url.hostname, url.port or 80)
        if remote is None:
            conn.sendall(b"HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
            return
        path = (url.path or "/") + ("?" + url.query if url.query else "")
        # one request per connection: the next request on a kept-alive socket may aim at another host
        keep = [h for h in headers if h.split(":", 1)[0].strip().lower()
                not in ("proxy-authorization", "proxy-connection", "connection", "keep-alive")]
        out = ("%s %s %s\r\n" % (method, path, version) + "".join(h + "\r\n" for h in keep)
               + "Connection: close\r\n\r\n").encode("latin-1") + rest
        remote.sendall(out)
        self._count(len(out), 0)
        self._relay(conn, remote)

    def _basic_ok(self, headers):
        for h in headers:
            k, _, v = h.partition(":")
            if k.strip().lower() == "proxy-authorization":
                scheme, _, cred = v.strip().partition(" ")
                if scheme.lower() != "basic":
                    return False
                try:
                    user, _, pw = base64.b64decode(cred.strip()).decode("utf-8").partition(":")
                except ValueError:
                    return False
                return self.users.get(user) == pw
        return False

    # --- direct relay ---------------------------------------------------------------------------
    def _open(self, peer, via, host, port):
        """Connects to host:port, directly or through the upstream; returns (socket, 0) or (None, SOCKS reply code)."""
        where = "%s:%d" % ("[%s]" % host if ":" in host else host, port)
        up = self.route(host, port) if self.route else None
        if up == REFUSE:
            self.say("[%s] %s:%d %s %s blocked" % (self.name, peer[0], peer[1], via, where))
            return None, 2
        try:
            remote = socks5_connect(up, host, port) if up else socket.create_connection((host, port), timeout=CONNECT_TIMEOUT)
        except socket.gaierror as e:
            self.say("[%s] %s:%d %s %s failed: %s" % (self.name, peer[0], peer[1], via, where, e))
            return None, 4
        except ConnectionRefusedError as e:
            self.say("[%s] %s:%d %s %s failed: %s" % (self.name, peer[0], peer[1], via, where, e))
            return None, 5
        except OSError as e:
            self.say("[%s] %s:%d %s %s failed: %s" % (self.name, peer[0], peer[1], via, where, e))
            return None, 4 if isinstance(e, socket.timeout) else 1
        self.say("[%s] %s:%d accepted %s %s (%s)" % (self.name, peer[0], peer[1], via, where,
                                                     "via %s:%s" % (up["server"], up["port"]) if up else "direct"))
        return remote, 0

    def _count(self, up, down):
        if self.meter:
            self.meter.add(up, down)

    def _relay(self, conn, remote):
        conn.settimeout(None)
        remote.settimeout(None)

        def pump(src, dst, upward):
            try:
                while True:
                    data = src.recv(65536)
                    if not data:
                        break
                    dst.sendall(data)
                    if upward:
                        self._count(len(data), 0)
                    else:
                        self._count(0, len(data))
            except OSError:
                pass
            try:
                dst.shutdown(socket.SHUT_WR)
            except OSError:
                pass

        t = threading.Thread(target=pump, args=(remote, conn, False), daemon=True)
        t.start()
        pump(conn, remote, True)
        t.join()
        remote.close()

    def close(self):
        self.sock.close()


def _recv_exact(conn, n):
    data = b""
    while len(data) < n:
        chunk = conn.recv(n - len(data))
        if not chunk:
            raise ValueError("connection closed early")
        data += chunk
    return data


def socks5_connect(up, host, port):
    """A connection to host:port through the SOCKS5 proxy up ({server, port, username, password})."""
    s = socket.create_connection((up["server"], int(up["port"])), timeout=CONNECT_TIMEOUT)
    try:
        user, pw = str(up.get("username") or "").encode(), str(up.get("password") or "").encode()
        s.sendall(b"\x05\x01" + (b"\x02" if user else b"\x00"))
        method = _recv_exact(s, 2)[1]
        if method == 2:
            s.sendall(b"\x01" + bytes([len(user)]) + user + bytes([len(pw)]) + pw)
            if _recv_exact(s, 2)[1] != 0:
                raise ConnectionRefusedError("upstream refused the login")
        elif method != 0:
            raise ConnectionRefusedError("upstream offers no usable auth method")
        name = host.encode("idna")
        s.sendall(b"\x05\x01\x00\x03" + bytes([len(name)]) + name + struct.pack("!H", port))
        _, rep, _, atyp = _recv_exact(s, 4)
        if rep != 0:
            raise ConnectionRefusedError("upstream reply %d" % rep)
        _recv_exact(s, {1: 4, 4: 16}.get(atyp) or _recv_exact(s, 1)[0])
        _recv_exact(s, 2)
        return s
    except (OSError, ValueError) as e:
        s.close()
        raise e if isinstance(e, OSError) else ConnectionResetError(str(e))


def go_error(e):
    """An OSError worded as Go words it, e.g. "address already in use"."""
    return (e.strerror or str(e)).lower()


def wait_for_stop(on_stop):
    """Blocks until SIGTERM or SIGINT, then calls on_stop() and exits 0."""
    import signal
    done = threading.Event()
    signal.signal(signal.SIGTERM, lambda *_: done.set())
    signal.signal(signal.SIGINT, lambda *_: done.set())
    while not done.wait(1):
        pass
    on_stop()
    sys.stdout.flush()
    sys.exit(0)

