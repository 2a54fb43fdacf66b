#!/usr/bin/env python3
"""Stand-in for the app's backend (its REST API, the per-user device events socket and the M2M
relay with the devices behind it), which cannot be had here: a plain server with real in-memory
state. Every answer is computed from that state and the request; nothing is canned.

Run:  python3 stubs/backend/backend.py --port 0 [--seed stubs/backend/seed.json] [--version-code N]

It listens on 127.0.0.1 only, prints "LISTENING <port>" once ready and serves until killed.
With B = http://127.0.0.1:<port>/ the app's REST base URL is B, the version file is
B + "static/files/app_versions.json", each user's events socket is the profile's events_url
(ws://127.0.0.1:<port>/events/<key>/) and the M2M relay is ws://127.0.0.1:<port>/m2m/, where each
online device's ports run on this machine (a terminal port is a real shell here).
POST /_reset reloads the seed; GET /_state dumps the state (both for tests only).
Python 3 standard library only.
"""

import argparse
import base64
import codecs
import fcntl
import hashlib
import hmac
import json
import os
import pty
import queue
import re
import secrets
import shutil
import signal
import socket
import struct
import sys
import termios
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))


# ---------------------------------------------------------------------------------------------
# Bencode: the M2M messages are bencoded lists [code, port?, content?]
# ---------------------------------------------------------------------------------------------

def bencode(value):
    """Encodes ints, str (UTF-8), bytes and lists."""
    if isinstance(value, bool):
        value = int(value)
    if isinstance(value, int):
        return b"i%de" % value
    if isinstance(value, str):
        value = value.encode("utf-8")
    if isinstance(value, (bytes, bytearray)):
        return b"%d:" % len(value) + bytes(value)
    if isinstance(value, (list, tuple)):
        return b"l" + b"".join(bencode(v) for v in value) + b"e"
    raise TypeError("cannot bencode %r" % type(value))


def bdecode(data):
    """Decodes one whole bencoded value: ints, byte strings, lists. Raises ValueError otherwise."""

    def parse(pos):
        if pos >= len(data):
            raise ValueError("truncated")
        c = data[pos:pos + 1]
        if c == b"i":
            end = data.index(b"e", pos)
            return int(data[pos + 1:end]), end + 1
        if c == b"l":
            pos += 1
            items = []
            while data[pos:pos + 1] != b"e":
                if pos >= len(data):
                    raise ValueError("unterminated list")
                item, pos = parse(pos)
                items.append(item)
            return items, pos + 1
        if c.isdigit():
            colon = data.index(b":", pos)
            length = int(data[pos:colon])
            if colon + 1 + length > len(data):
                raise ValueError("string past the end")
            return data[colon + 1:colon + 1 + length], colon + 1 + length
        raise ValueError("unknown type %r" % c)

    try:
        value, end = parse(0)
    except (IndexError, ValueError) as e:
        raise ValueError(str(e))
    if end != len(data):
        raise ValueError("trailing data")
    return value


# M2M codes (com.bradatia.shell.core.M2MCode)
NULL_TEST, REQUEST_JOIN, REQUEST_IDENTIFY, WELCOME, LOG, REQUEST_SEND, ROUTE, PING, PONG, \
    SET_IDENTITY, REQUEST_OPEN, REQUEST_CLOSE, REQUEST_CLOSE_ALL, KEEP_ALIVE, NOTIFY_OPEN, \
    REQUEST_LOGIN, INSTRUCTION = range(17)
NOTIFY_CLOSE, REQUEST_LEAVE, ROUTE_CONTROL, REQUEST_SEND_CONTROL = 19, 20, 21, 22


# ---------------------------------------------------------------------------------------------
# WebSocket (RFC 6455), server side, on top of an http.server request handler
# ---------------------------------------------------------------------------------------------

class WebSocketClosed(Exception):
    pass


class WebSocket:
    GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
    OP_CONT, OP_TEXT, OP_BINARY, OP_CLOSE, OP_PING, OP_PONG = 0x0, 0x1, 0x2, 0x8, 0x9, 0xA
    MAX_MESSAGE = 16 * 1024 * 1024

    def __init__(self, rfile, wfile, sock):
        self.rfile = rfile
        self.wfile = wfile
        self.sock = sock
        self.write_lock = threading.Lock()
        self.close_sent = False
        self.closed = False

    @classmethod
    def accept_key(cls, key):
        return base64.b64encode(hashlib.sha1((key + cls.GUID).encode("ascii")).digest()).decode("ascii")

    @classmethod
    def is_upgrade(cls, handler):
        return "websocket" in handler.headers.get("Upgrade", "").lower()

    @classmethod
    def handshake(cls, handler):
        """Answers the upgrade request with 101 and returns the WebSocket, or sends 400 and
        returns None."""
        h = handler.headers
        key = h.get("Sec-WebSocket-Key", "").strip()
        if ("upgrade" not in h.get("Connection", "").lower() or not key
                or h.get("Sec-WebSocket-Version", "").strip() != "13"):
            handler.send_json(400, {"non_field_errors": [
                "Bad websocket handshake: needs Connection: Upgrade, Sec-WebSocket-Key and "
                "Sec-WebSocket-Version: 13."]})
            return None
        handler.send_response(101, "Switching Protocols")
        handler.send_header("Upgrade", "websocket")
        handler.send_header("Connection", "Upgrade")
        handler.send_header("Sec-WebSocket-Accept", cls.accept_key(key))
        handler.end_headers()
        handler.wfile.flush()
        handler.close_connection = True
        return cls(handler.rfile, handler.wfile, handler.connection)

    def _read(self, n):
        data = self.rfile.read(n) if n else b""
        if len(data) < n:
            raise WebSocketClosed("connection closed")
        return data

    def _read_frame(self):
        b0, b1 = self._read(2)
        fin, opcode = b0 & 0x80, b0 & 0x0F
        masked, length = b1 & 0x80, b1 & 0x7F
        if length == 126:
            length = int.from_bytes(self._read(2), "big")
        elif length == 127:
            length = int.from_bytes(self._read(8), "big")
        if not masked:
            self.close(1002, "client frames must be masked")
            raise WebSocketClosed("unmasked client frame")
        if length > self.MAX_MESSAGE:
            self.close(1009, "message too big")
            raise WebSocketClosed("frame too big")
        mask = self._read(4)
        payload = self._read(length)
        if length:
            m = int.from_bytes((mask * (length // 4 + 1))[:length], "big")
            payload = (int.from_bytes(payload, "big") ^ m).to_bytes(length, "big")
        return bool(fin), opcode, payload

    def recv(self):
        """Returns (OP_TEXT|OP_BINARY, payload bytes) for the next data message, answering pings
        and closes on the way; raises WebSocketClosed when the connection ends."""
        parts, msg_op = [], None
        while True:
            fin, opcode, payload = self._read_frame()
            if opcode == self.OP_PING:
                self._send_frame(self.OP_PONG, payload)
            elif opcode == self.OP_PONG:
                pass
            elif opcode == self.OP_CLOSE:
                code = int.from_bytes(payload[:2], "big") if len(payload) >= 2 else 1000
                self.close(code if code not in (1005, 1006) else 1000)
                self.closed = True
                raise WebSocketClosed("closed by peer (%d)" % code)
            elif opcode in (self.OP_TEXT, self.OP_BINARY, self.OP_CONT):
                if opcode != self.OP_CONT:
                    parts, msg_op = [], opcode
                elif msg_op is None:
                    self.close(1002, "continuation without start")
                    raise WebSocketClosed("protocol error")
                parts.append(payload)
                if fin:
                    return msg_op, b"".join(parts)
            else:
                self.close(1002, "unknown opcode")
                raise WebSocketClosed("unknown opcode %d" % opcode)

    def _send_frame(self, opcode, payload):
        n = len(payload)
        if n < 126:
            header = bytes([0x80 | opcode, n])
        elif n < 65536:
            header = bytes([0x80 | opcode, 126]) + n.to_bytes(2, "big")
        else:
            header = bytes([0x80 | opcode, 127]) + n.to_bytes(8, "big")
        with self.write_lock:
            if self.closed or (self.close_sent and opcode != self.OP_CLOSE):
                raise WebSocketClosed("already closed")
            try:
                self.wfile.write(header + payload)
                self.wfile.flush()
            except OSError as e:
                self.closed = True
                raise WebSocketClosed(str(e))

    def send_text(self, text):
        self._send_frame(self.OP_TEXT, text.encode("utf-8"))

    def send_binary(self, data):
        self._send_frame(self.OP_BINARY, bytes(data))

    def ping(self, data=b""):
        self._send_frame(self.OP_PING, data)

    def close(self, code=1000, reason=""):
        """Sends the close frame once. The reading thread ends when the peer answers; if it does
        not, the socket is shut down a little later."""
        if self.close_sent or self.closed:
            return
        try:
            self._send_frame(self.OP_CLOSE, code.to_bytes(2, "big") + reason.encode("utf-8")[:120])
        except WebSocketClosed:
            pass
        self.close_sent = True
        timer = threading.Timer(2.0, self.abort)
        timer.daemon = True
        timer.start()

    def abort(self):
        self.closed = True
        try:
            self.sock.shutdown(socket.SHUT_RDWR)
        except OSError:
            pass


# ---------------------------------------------------------------------------------------------
# M2M connection: a websocket speaking the M2M framing (binary frames = bencoded lists). Used by
# the events socket and by the M2M relay.
# ---------------------------------------------------------------------------------------------

class M2MConnection:
    """REQUEST_JOIN is answered with SET_IDENTITY [9, identity]; PING with PONG (echoing the
    payload); REQUEST_LEAVE closes. The server sends PING [7, time] every PING_SECONDS (the app
    answers PONG). Other codes go to on_message, which subclasses (the relay) override."""

    kind = "m2m"

    def __init__(self, ws, state):
        self.ws = ws
        self.state = state
        self.identity = None
        self.opened = time.time()
        self.last_pong = None

    def send_m2m(self, *items):
        self.ws.send_binary(bencode([i for i in items if i is not None]))

    def send_text(self, text):
        self.ws.send_text(text)

    def close(self, code=1000, reason=""):
        self.ws.close(code, reason)

    def run(self):
        self.state.connection_opened(self)
        try:
            while True:
                opcode, payload = self.ws.recv()
                if opcode == WebSocket.OP_TEXT:
                    self.on_text(payload.decode("utf-8", "replace"))
                    continue
                try:
                    items = bdecode(payload)
                except ValueError as e:
                    self.send_m2m(LOG, "dropped a frame that is not bencoded: %s" % e)
                    continue
                if not isinstance(items, list) or not items or not isinstance(items[0], int):
                    self.send_m2m(LOG, "dropped a frame that is not a list starting with a code")
                    continue
                self.handle(items)
        except WebSocketClosed:
            pass
        finally:
            self.ws.closed = True
            self.state.connection_closed(self)

    def handle(self, items):
        code = items[0]
        if code == REQUEST_JOIN:
            if self.identity is None:
                self.identity = self.state.new_identity(self)
            self.send_m2m(SET_IDENTITY, self.identity)
        elif code == PING:
            self.send_m2m(PONG, items[1] if len(items) > 1 else None)
        elif code == PONG:
            self.last_pong = time.time()
        elif code == REQUEST_LEAVE:
            self.close(1000, "left")
        else:
            self.on_message(code, items)

    def on_message(self, code, items):
        self.send_m2m(LOG, "code %d is not served on this socket" % code)

    def on_text(self, text):
        pass


class EventsConnection(M2MConnection):
    """The per-user events socket: device events are pushed to it as TEXT frames of DeviceEvent
    JSON. It registers with its account on connect."""

    kind = "events"

    def __init__(self, ws, state, account_uid):
        super().__init__(ws, state)
        self.account_uid = account_uid


class RelayConnection(M2MConnection):
    """The app's M2M socket at /m2m/ (a ?device=<serial> query is not needed). POST <ports_url>
    opens a port of the identity and starts its service on the device (start_port): a terminal or
    echo port sends NOTIFY_OPEN [14, port], then its output as ROUTE [6, port, text], and
    NOTIFY_CLOSE [19, port] if it ends by itself. The app sends REQUEST_SEND [5, port, text],
    REQUEST_SEND_CONTROL [22, port, json] and REQUEST_CLOSE [11, port]."""

    kind = "relay"

    def handle(self, items):
        super().handle(items)
        if items[0] == REQUEST_JOIN:
            # the link is checked at once; the pinger checks it again every PING_SECONDS
            self.send_m2m(PING, str(int(time.time())))

    def on_message(self, code, items):
        if code not in (REQUEST_SEND, REQUEST_SEND_CONTROL, REQUEST_CLOSE):
            return super().on_message(code, items)
        port = items[1] if len(items) > 1 else None
        with self.state.lock:
            chan = self.state.channels.get(self.identity, {}).get(port)
        if chan is None:
            return self.send_m2m(LOG, "port %r is not open for this identity" % (port,))
        content = items[2] if len(items) > 2 and isinstance(items[2], bytes) else b""
        dev_port = chan["device_port"]
        if code == REQUEST_SEND:
            dev_port.write(content)
        elif code == REQUEST_SEND_CONTROL:
            try:
                control = json.loads(content.decode("utf-8"))
                if control.get("type") == "window_resize":
                    cols, rows = (int(n) for n in control["size"])
                    dev_port.resize(cols, rows)
            except (ValueError, TypeError, KeyError, AttributeError, OSError):
                self.send_m2m(LOG, "port %d: control message not understood: %r" % (port, content))
        else:
            dev_port.end(notify=False)


class DevicePort:
    """The device's side of one port (the "echo" service: typed text comes back as output)."""

    def __init__(self, state, conn, chan):
        self.state, self.conn, self.chan, self.port = state, conn, chan, chan["port"]
        self.ended = False

    def send(self, *items):
        try:
            self.conn.send_m2m(items[0], self.port, *items[1:])
        except WebSocketClosed:
            pass

    def run(self):
        self.send(NOTIFY_OPEN)

    def write(self, data):
        self.send(ROUTE, data)

    def resize(self, cols, rows):
        pass

    def end(self, notify):
        """Drops the port; NOTIFY_CLOSE tells the app when the port ends by itself."""
        with self.state.lock:
            if self.ended:
                return
            self.ended = True
            chans = self.state.channels.get(self.conn.identity, {})
            if chans.get(self.port) is self.chan:
                del chans[self.port]
        self.stop()
        if notify:
            threading.Thread(target=self.send, args=(NOTIFY_CLOSE,), daemon=True).start()

    def stop(self):
        pass


class FilePort(DevicePort):
    """"remote-file": the file at the path as the device's shell takes it (absolute, ~user, or from
    the shell's folder), in ROUTE pieces of CHUNK characters; then the port ends with NOTIFY_CLOSE.
    No NOTIFY_OPEN (the app takes that for its terminal port). A file the device does not have is
    told with ROUTE_CONTROL. Bradatia's home is one on this machine: its actions config is there
    only for the devices whose seed says "actions_config"."""

    CHUNK = 256

    def run(self):
        path = self.chan["path"]
        full = os.path.realpath(os.path.join(self.state.files_root, os.path.expanduser(path)))
        dev = self.state.accounts[self.chan["account"]]["devices"][self.chan["device"]]
        if os.path.isfile(full) and (dev.get("actions_config") or full != self.state.actions_config):
            with open(full, encoding="utf-8", errors="replace") as f:
                for piece in iter(lambda: f.read(self.CHUNK), ""):
                    self.send(ROUTE, piece)
        else:
            self.send(ROUTE_CONTROL, json.dumps({"type": "error", "message": "There is no file %s on the device." % path}))
        self.end(notify=True)


class TerminalPort(DevicePort):
    """"terminal": a real shell of this machine under a pseudo-terminal, started in the device's
    folder. Its output streams back as ROUTE; the process group is hung up when the port closes.
    The prompt ends in "$" even for root, and bracketed paste is off (device-inputrc): the app's
    handlers wait for "<newline>...:...$"."""

    PS1 = "\\u@\\h:\\w$ "

    def __init__(self, state, conn, chan):
        super().__init__(state, conn, chan)
        bash = shutil.which("bash")
        argv = [bash, "--noprofile", "--norc", "-i"] if bash else ["/bin/sh", "-i"]
        env = {k: os.environ[k] for k in ("HOME", "USER", "LOGNAME", "PATH", "LANG") if k in os.environ}
        env.update(TERM="xterm-256color", SHELL=argv[0], INPUTRC=os.path.join(HERE, "device-inputrc"),
                   PS1=self.PS1 if bash else "%s@%s:$PWD$ " % (env.get("USER", "user"), socket.gethostname()))
        # clear as a shell function (xterm's sequence): its prompt comes at once, so a command the
        # app sends on its echo is not echoed by the terminal before that prompt as well
        env["BASH_FUNC_clear%%"] = "() { printf '\\033[H\\033[2J\\033[3J'; }"
        self.pid, self.fd = pty.fork()
        if self.pid == 0:
            try:
                os.chdir(state.files_root)
                os.execve(argv[0], argv, env)
            finally:
                os._exit(127)

    def run(self):
        super().run()
        decoder = codecs.getincrementaldecoder("utf-8")("replace")
        while True:
            try:
                data = os.read(self.fd, 4096)
            except OSError:
                data = b""
            if not data:
                break
            text = decoder.decode(data)
            if text:
                self.send(ROUTE, text)
        self.end(notify=True)
        os.waitpid(self.pid, 0)
        os.close(self.fd)

    def write(self, data):
        # The agent takes a CR LF line end, as the app's command handlers send it, for one Enter.
        data = data.replace(b"\r\n", b"\r")
        try:
            while data and not self.ended:
                data = data[os.write(self.fd, data):]
        except OSError:
            pass

    def resize(self, cols, rows):
        if cols > 0 and rows > 0 and not self.ended:
            fcntl.ioctl(self.fd, termios.TIOCSWINSZ, struct.pack("HHHH", rows, cols, 0, 0))

    def stop(self):
        try:
            os.killpg(self.pid, signal.SIGHUP)
        except OSError:
            pass


PORT_SERVICES = {"terminal": TerminalPort, "echo": DevicePort, "remote-file": FilePort}


def start_port(state, identity, chan):
    """The device opens the port that POST <ports_url> allocated for the identity."""
    dev_port = chan["device_port"] = PORT_SERVICES[chan["service"]](state, state.identities[identity], chan)
    threading.Thread(target=dev_port.run, daemon=True).start()


PING_SECONDS = 30


def pinger(server):
    while True:
        time.sleep(PING_SECONDS)
        for conn in server.state.live_connections():
            try:
                conn.send_m2m(PING, str(int(time.time())))
            except WebSocketClosed:
                pass


# One thread sends the pushed events in order (an offline always before the online after it).
EVENT_QUEUE = queue.Queue()


def event_sender():
    while True:
        conn, text = EVENT_QUEUE.get()
        try:
            conn.send_text(text)
        except WebSocketClosed:
            pass


# ---------------------------------------------------------------------------------------------
# State
# ---------------------------------------------------------------------------------------------

def version_tuple(v):
    try:
        return tuple(int(p) for p in str(v).split("."))
    except ValueError:
        return ()


def at_least(version, minimum):
    """As the app's agent gates: parts compared in order, an equal shared prefix counts as
    enough ("0.5" passes 0.5.4), a non-numeric version fails."""
    t, m = version_tuple(version), version_tuple(minimum)
    n = min(len(t), len(m))
    return bool(t) and t[:n] >= m[:n]


def iso(ts):
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(ts))


class ApiError(Exception):
    """Ends a request with an error status; body {"field": ["message", ...]}."""

    def __init__(self, status, field, message):
        super().__init__(message)
        self.status = status
        self.body = {field: [message]}


def bad(field, message, status=400):
    return ApiError(status, field, message)


DEVICE_FIELDS = [
    "serial", "name", "description", "online", "agent_version", "created_time", "machine_type",
    "machine_type_display", "machine_type_short_display", "machine_manufacturer",
    "machine_processor", "machine_ram", "machine_model", "machine_revision", "operating_system",
    "uname", "disk_capacity", "disk_used", "ram_capacity", "processor_speed", "wormhole_enabled",
    "wormhole_slug", "diagnostics_permitted", "tools_permitted",
]

SERVICES = ("terminal", "echo", "remote-file")
REMOTE_FILE_MIN_AGENT = "0.4.23"
CLOUD_MIN_AGENT = "0.5.4"

# Filter tags are computed from device fields: field -> (label, key of a device, name of that key)
FILTER_FIELDS = {
    "online": ("Status", lambda d: "online" if d["online"] else "offline",
               lambda d: "online" if d["online"] else "offline"),
    "machine_type": ("Board", lambda d: d.get("machine_type") or "other",
                     lambda d: d.get("machine_type_short_display") or d.get("machine_type") or "other"),
}


class State:
    def __init__(self, seed_path, base_port, version_code=None):
        self.lock = threading.RLock()
        self.seed_path = seed_path
        self.port = base_port
        self.base = "http://127.0.0.1:%d/" % base_port
        self.ws_base = "ws://127.0.0.1:%d/" % base_port
        self.secret = secrets.token_bytes(16)
        with open(seed_path, encoding="utf-8") as f:
            seed = json.load(f)
        self.latest_agent = seed.get("latest_agent_version", "0.0.0")
        self.reboot_seconds = float(seed.get("reboot_seconds", 1.0))
        self.two_factor_window = float(seed.get("two_factor_window_seconds", 300))
        app = dict(seed.get("app_version", {"versionCode": 1, "versionName": "1.0"}))
        if version_code is not None:
            app["versionCode"] = version_code
        self.app_version = app
        self.files_root = os.path.realpath(os.path.join(os.path.dirname(os.path.abspath(seed_path)),
                                                        seed.get("device_files", "device-files")))
        # user bradatia's home (the user is made by device-user.sh) starts from the seed's files:
        # the actions config, the scripts it names and their state
        home = os.path.expanduser("~bradatia")
        self.actions_config = os.path.realpath(os.path.join(home, "bradatia.actions.conf"))
        if home != "~bradatia":
            shutil.copytree(os.path.join(os.path.dirname(os.path.abspath(seed_path)), seed.get("bradatia_home", "bradatia-home")),
                            home, dirs_exist_ok=True)
        self.accounts = {}            # uid -> account
        self.tokens = {}              # auth token -> account uid
        self.connections = set()      # live M2M / events connections
        self.identities = {}          # M2M identity -> connection
        self.channels = {}            # M2M identity -> {port: channel} (opened by POST ports_url)
        self.scans = {}               # directory key -> scan result (served without auth)
        self.upload_files = {}        # upload id -> (account uid, serial, file name, bytes)
        for a in seed.get("accounts", []):
            self._load_account(a)

    def _load_account(self, a):
        uid = a.get("uid") or secrets.token_hex(8)
        tags = {t["uid"]: {"uid": t["uid"], "name": t["name"]} for t in a.get("tags", [])}
        acct = {
            "uid": uid,
            "email": a["email"].lower(),
            "password": a.get("password"),
            "name": a.get("name", ""),
            "email_verified": bool(a.get("email_verified", True)),
            "pro_account": bool(a.get("pro_account", False)),
            "paid_account": bool(a.get("paid_account", False)),
            "device_limit": int(a.get("device_limit", 1)),
            "two_factor": bool(a.get("two_factor", {}).get("enabled", False)),
            "two_factor_code": str(a.get("two_factor", {}).get("code", "")),
            "pending_2fa_until": 0,
            "install_token": a.get("install_token") or secrets.token_hex(12),
            "events_key": a.get("events_key") or secrets.token_hex(12),
            "password_reset_requested_at": None,
            "tags": tags,
            "devices": {},
            "revision": 1,
        }
        for d in a.get("devices", []):
            dev = {k: d.get(k) for k in DEVICE_FIELDS}
            dev["online"] = bool(d.get("online", False))
            dev["wormhole_enabled"] = bool(d.get("wormhole_enabled", False))
            dev["diagnostics_permitted"] = bool(d.get("diagnostics_permitted", False))
            dev["tools_permitted"] = bool(d.get("tools_permitted", False))
            dev["actions_config"] = bool(d.get("actions_config", False))
            dev["description"] = d.get("description", "")
            dev["created_time"] = d.get("created_time") or iso(time.time())
            dev["tags"] = [t for t in d.get("tags", []) if t in tags]
            dev["session"] = secrets.token_hex(8) if dev["online"] else None
            dev["uploads"] = {}
            dev["scan_key"] = None
            acct["devices"][dev["serial"]] = dev
        self.accounts[uid] = acct
        return acct

    # -- accounts and tokens --

    def account_by_email(self, email):
        email = (email or "").strip().lower()
        for a in self.accounts.values():
            if a["email"] == email:
                return a
        return None

    def account_by_token(self, token):
        uid = self.tokens.get(token)
        return self.accounts.get(uid) if uid else None

    def new_token(self, acct):
        token = secrets.token_hex(20)
        self.tokens[token] = acct["uid"]
        return token

    def delete_account(self, acct):
        for t in [t for t, u in self.tokens.items() if u == acct["uid"]]:
            del self.tokens[t]
        for serial in list(acct["devices"]):
            self.drop_channels(serial)
        del self.accounts[acct["uid"]]
        for conn in self.live_connections():
            if getattr(conn, "account_uid", None) == acct["uid"]:
                conn.close(1000, "account deleted")

    def profile_json(self, acct):
        return {
            "uid": acct["uid"],
            "email": acct["email"],
            "name": acct["name"],
            "email_verified": acct["email_verified"],
            "has_usable_password": acct["password"] is not None,
            "pro_account": acct["pro_account"],
            "paid_account": acct["paid_account"],
            "install_token": acct["install_token"],
            "install_command": "curl -sSL %sinstall.py | sudo python3 - %s" % (self.base, acct["install_token"]),
            "events_url": "%sevents/%s/" % (self.ws_base, acct["events_key"]),
            "verified_uid": hmac.new(self.secret, acct["uid"].encode(), hashlib.sha256).hexdigest(),
        }

    # -- devices --

    def ordered_devices(self, acct):
        return sorted(acct["devices"].values(), key=lambda d: (d["created_time"], d["serial"]))

    def split_limited(self, acct):
        devs = self.ordered_devices(acct)
        n = acct["device_limit"]
        return devs[:n], devs[n:]

    def is_limited(self, acct, dev):
        return dev in self.split_limited(acct)[1]

    def device(self, acct, serial):
        dev = acct["devices"].get(serial)
        if dev is None:
            raise bad("detail", "No device %s on this account." % serial, 404)
        return dev

    def device_json(self, acct, dev):
        out = {k: dev.get(k) for k in DEVICE_FIELDS}
        url = "%sdevices/%s/" % (self.base, dev["serial"])
        out["url"] = url
        out["reboot_url"] = url + "reboot/"
        out["ports_url"] = url + "ports/"
        out["upgrade"] = (self.latest_agent
                          if version_tuple(dev.get("agent_version")) < version_tuple(self.latest_agent) else None)
        out["tags"] = [self.tag_json(acct["tags"][t]) for t in dev["tags"] if t in acct["tags"]]
        return out

    def require_usable(self, acct, dev, what):
        if self.is_limited(acct, dev):
            raise bad("non_field_errors",
                      "%s is over your plan's limit of %d device(s): %s is not available. Remove a "
                      "device or upgrade your plan." % (dev["name"], acct["device_limit"], what), 403)
        if not dev["online"]:
            raise bad("non_field_errors", "%s is offline: %s is not available." % (dev["name"], what))

    def changed(self, acct, dev, event="updated"):
        acct["revision"] += 1
        self.emit(acct, {"event": event, "device": dev["serial"]})

    def add_device(self, acct, fields):
        """A device joins the account (called by the agent registration that comes with the
        install script); pushes "added"."""
        dev = {k: fields.get(k) for k in DEVICE_FIELDS}
        dev.update(online=bool(fields.get("online", True)), created_time=iso(time.time()), tags=[],
                   uploads={}, scan_key=None, description=fields.get("description", ""))
        dev["session"] = secrets.token_hex(8) if dev["online"] else None
        for k in ("wormhole_enabled", "diagnostics_permitted", "tools_permitted"):
            dev[k] = bool(fields.get(k, False))
        acct["devices"][dev["serial"]] = dev
        self.changed(acct, dev, "added")
        return dev

    def set_online(self, acct, dev, online):
        if dev["online"] == online:
            return
        if online:
            dev["online"], dev["session"] = True, secrets.token_hex(8)
            event = {"event": "online", "device": dev["serial"], "session": dev["session"]}
        else:
            event = {"event": "offline", "device": dev["serial"], "session": dev["session"]}
            dev["online"] = False
            self.drop_channels(dev["serial"])
        acct["revision"] += 1
        self.emit(acct, event)

    def reboot(self, acct, dev):
        self.require_usable(acct, dev, "reboot")
        self.set_online(acct, dev, False)

        def back_up():
            with self.lock:
                if self.accounts.get(acct["uid"]) is acct and acct["devices"].get(dev["serial"]) is dev:
                    self.set_online(acct, dev, True)

        t = threading.Timer(self.reboot_seconds, back_up)
        t.daemon = True
        t.start()

    # -- tags --

    @staticmethod
    def tag_json(tag):
        return {"uid": tag["uid"], "name": tag["name"], "tag_type": "user", "field": None}

    def filter_tags(self, acct):
        seen = {}
        for dev in acct["devices"].values():
            for field, (label, key_of, name_of) in FILTER_FIELDS.items():
                uid = "filter:%s:%s" % (field, key_of(dev))
                seen[uid] = {"uid": uid, "name": name_of(dev), "tag_type": "filter", "field": field}
        return sorted(seen.values(), key=lambda t: t["uid"])

    def tag_matches(self, acct, dev, tag):
        """tag: a uid string or a DeviceTag object as the app serialises it."""
        if isinstance(tag, str):
            tag = {"uid": tag}
        uid = tag.get("uid") or ""
        if uid.startswith("filter:"):
            _, field, key = (uid.split(":", 2) + [""])[:3]
            return field in FILTER_FIELDS and FILTER_FIELDS[field][1](dev) == key
        if tag.get("tag_type") == "filter":
            field = tag.get("field")
            return (field in FILTER_FIELDS
                    and FILTER_FIELDS[field][2](dev).lower() == (tag.get("name") or "").lower())
        if uid:
            return uid in dev["tags"]
        name = (tag.get("name") or "").lower()
        return any(acct["tags"][t]["name"].lower() == name for t in dev["tags"] if t in acct["tags"])

    @staticmethod
    def check_tag_name(name):
        name = (name or "").strip()
        if not name:
            raise bad("name", "The tag name may not be blank.")
        if len(name) > 40:
            raise bad("name", "Tag names can be at most 40 characters long.")
        return name

    def attach_tag(self, acct, dev, name):
        name = self.check_tag_name(name)
        tag = next((t for t in acct["tags"].values() if t["name"].lower() == name.lower()), None)
        if tag is None:
            uid = secrets.token_hex(4)
            tag = acct["tags"][uid] = {"uid": uid, "name": name}
        if tag["uid"] in dev["tags"]:
            raise bad("name", "%s already has the tag '%s'." % (dev["name"], tag["name"]))
        dev["tags"].append(tag["uid"])
        return tag

    def detach_tag(self, acct, dev, uid):
        if uid not in dev["tags"]:
            raise bad("detail", "%s has no tag with uid %s." % (dev["name"], uid), 404)
        dev["tags"].remove(uid)
        tag = acct["tags"][uid]
        if not any(uid in d["tags"] for d in acct["devices"].values()):
            del acct["tags"][uid]
        return tag

    # -- M2M identities and channels --

    def connection_opened(self, conn):
        with self.lock:
            self.connections.add(conn)

    def connection_closed(self, conn):
        with self.lock:
            self.connections.discard(conn)
            if conn.identity:
                self.identities.pop(conn.identity, None)
                for chan in self.channels.pop(conn.identity, {}).values():
                    chan["device_port"].end(notify=False)

    def live_connections(self):
        with self.lock:
            return list(self.connections)

    def new_identity(self, conn):
        with self.lock:
            identity = secrets.token_hex(16)
            self.identities[identity] = conn
            return identity

    def open_channel(self, acct, dev, identity, service, path=None):
        """Allocates the next port of the identity for the service on the device; start_port
        then opens it on the device."""
        chans = self.channels.setdefault(identity, {})
        port = max(chans, default=0) + 1
        chans[port] = {"port": port, "service": service, "device": dev["serial"],
                       "account": acct["uid"], "path": path, "opened": time.time()}
        return chans[port]

    def drop_channels(self, serial):
        for chans in list(self.channels.values()):
            for chan in [c for c in chans.values() if c["device"] == serial]:
                chan["device_port"].end(notify=True)

    # -- events --

    def emit(self, acct, event):
        text = json.dumps(event)
        for conn in self.live_connections():
            if isinstance(conn, EventsConnection) and conn.account_uid == acct["uid"]:
                EVENT_QUEUE.put((conn, text))

    # -- cloud: the device's files are the folder files_root --

    def scan(self, dev):
        directories = {}
        for dirpath, dirnames, filenames in os.walk(self.files_root):
            dirnames.sort()
            rel = os.path.relpath(dirpath, self.files_root)
            rel = "" if rel == "." else rel.replace(os.sep, "/")
            files = []
            for name in sorted(filenames):
                st = os.stat(os.path.join(dirpath, name))
                files.append([name, str(st.st_size), str(int(st.st_mtime))])
            directories[rel] = {"dirs": list(dirnames), "files": files}
        key = secrets.token_hex(16)
        if dev["scan_key"]:
            self.scans.pop(dev["scan_key"], None)
        dev["scan_key"] = key
        self.scans[key] = {"root": self.files_root, "time": time.time(), "directories": directories}
        return key

    def device_file(self, path):
        rel = (path or "").strip().lstrip("/")
        if not rel:
            raise bad("path", "Give the path of a file on the device.")
        full = os.path.realpath(os.path.join(self.files_root, rel))
        if not full.startswith(self.files_root + os.sep):
            raise bad("path", "The path %s is outside the device's folder." % path)
        if not os.path.isfile(full):
            raise bad("path", "There is no file %s on the device." % path)
        return rel, full

    def start_upload(self, acct, dev, path):
        self.require_usable(acct, dev, "the cloud")
        rel, full = self.device_file(path)
        with open(full, "rb") as f:
            data = f.read()
        now = time.time()
        uid = secrets.token_hex(8)
        up = {"id": uid, "path": rel, "created_time": now, "chunk_size": 16384,
              "expire_time": now + 24 * 3600, "size": len(data), "progress": 0, "fail": 0,
              "fail_reason": None, "done": False, "url": None, "deleted": False}
        dev["uploads"][uid] = up
        self.emit(acct, {"event": "upload:new", "device": dev["serial"], "upload": dict(up)})

        def transfer():
            while True:
                time.sleep(0.2)
                with self.lock:
                    if up["deleted"] or acct["devices"].get(dev["serial"]) is not dev:
                        return
                    if not dev["online"]:
                        up.update(fail=1, fail_reason="The device went offline during the upload.")
                    else:
                        up["progress"] = min(up["size"], up["progress"] + up["chunk_size"])
                        if up["progress"] >= up["size"]:
                            name = os.path.basename(rel)
                            self.upload_files[uid] = (acct["uid"], dev["serial"], name, data)
                            up.update(done=True, url="%suploads/%s/%s" % (
                                self.base, uid, urllib.parse.quote(name)))
                    self.emit(acct, {"event": "upload:update", "device": dev["serial"], "upload": dict(up)})
                    if up["done"] or up["fail"]:
                        return

        threading.Thread(target=transfer, daemon=True).start()
        return up

    def dump(self):
        with self.lock:
            accounts = []
            for a in self.accounts.values():
                a2 = {k: v for k, v in a.items() if k != "devices"}
                a2["devices"] = [dict(self.device_json(a, d), session=d["session"],
                                      limited=self.is_limited(a, d), uploads=list(d["uploads"].values()))
                                 for d in self.ordered_devices(a)]
                accounts.append(a2)
            return {
                "base": self.base,
                "app_version": self.app_version,
                "latest_agent_version": self.latest_agent,
                "accounts": accounts,
                "tokens": {t: self.accounts[u]["email"] for t, u in self.tokens.items() if u in self.accounts},
                "connections": [{"kind": c.kind, "identity": c.identity, "last_pong": c.last_pong,
                                 "account": getattr(c, "account_uid", None)} for c in self.connections],
                "channels": {i: [{k: v for k, v in ch.items() if k != "device_port"} for ch in c.values()]
                             for i, c in self.channels.items()},
            }

    def close_all(self):
        for conn in self.live_connections():
            conn.close(1001, "server state reset")


# ---------------------------------------------------------------------------------------------
# HTTP
# ---------------------------------------------------------------------------------------------

INSTALL_SCRIPT = r"""#!/usr/bin/env python3
# Agent installer of the stand-in backend (served at /install.py with the backend's address filled
# in). The app saves it on the board under the account's install token as its name and runs
# "python <token>"; by hand it runs as "curl -sSL <backend>install.py | sudo python3 - <token>".
# It checks the system, reads the board's details and registers the board as a new device of the
# token's account; each step prints "[[ Step N of M ]] text", the lines the app shows.
import json
import os
import platform
import shutil
import socket
import sys
import urllib.error
import urllib.request

BACKEND = "@BACKEND@"
STEPS = 3


def step(n, text):
    print("[[ Step %d of %d ]] %s" % (n, STEPS, text), flush=True)


def fail(text):
    print("Installation failed: " + text, flush=True)
    sys.exit(1)


def read(path):
    try:
        with open(path) as f:
            return f.read()
    except OSError:
        return ""


def pairs(text, sep):
    out = {}
    for line in text.splitlines():
        key, found, value = line.partition(sep)
        if found:
            out[key.strip()] = value.strip().strip('"')
    return out


def main():
    token = sys.argv[1] if len(sys.argv) > 1 else os.path.basename(sys.argv[0])

    step(1, "Checking the system")
    if platform.system() != "Linux":
        fail("the agent runs on Linux only.")
    if os.geteuid() != 0:
        fail("run the installer as root (with sudo).")
    release = pairs(read("/etc/os-release"), "=")

    step(2, "Reading the board's details")
    cpu = pairs(read("/proc/cpuinfo"), ":")
    serial = cpu.get("Serial") or read("/etc/machine-id").strip()[:16]
    if not serial:
        fail("the board has no serial number (/proc/cpuinfo) nor machine id (/etc/machine-id).")
    mem_kb = pairs(read("/proc/meminfo"), ":").get("MemTotal", "0 kB").split()[0]
    disk = shutil.disk_usage("/")
    u = os.uname()
    board = {
        "install_token": token,
        "serial": serial,
        "name": socket.gethostname(),
        "operating_system": release.get("PRETTY_NAME"),
        "uname": " ".join([u.sysname, u.nodename, u.release, u.version, u.machine]),
        "machine_processor": cpu.get("Hardware") or cpu.get("model name"),
        "machine_model": cpu.get("Model"),
        "machine_revision": cpu.get("Revision"),
        "ram_capacity": round(int(mem_kb) / 1024.0, 1),
        "disk_capacity": round(disk.total / 1e9, 1),
        "disk_used": round(disk.used / 1e9, 1),
        "processor_speed": float(cpu["cpu MHz"]) if "cpu MHz" in cpu else None,
    }

    step(3, "Registering the device with your account")
    request = urllib.request.Request(BACKEND + "agent/register/", json.dumps(board).encode("utf-8"),
                                     {"Content-Type": "application/json"})
    try:
        with urllib.request.urlopen(request, timeout=30) as response:
            device = json.load(response)
    except urllib.error.HTTPError as e:
        fail(" ".join(m for v in json.load(e).values() for m in v))
    except OSError as e:
        fail("cannot reach %s: %s" % (BACKEND, e))
    print("The agent is installed: %s (%s) is on your device list." % (device["name"], device["serial"]),
          flush=True)


main()
"""

# Board details the install script may register; the rest of a device starts as add_device sets it.
BOARD_FIELDS = ("name", "operating_system", "uname", "machine_processor", "machine_model",
                "machine_revision", "ram_capacity", "disk_capacity", "disk_used", "processor_speed")

ROUTES = []


def route(method, pattern, auth=True):
    def deco(fn):
        ROUTES.append((method, re.compile("^" + pattern + "$"), auth, fn))
        return fn
    return deco


SERIAL = r"(?P<serial>[^/]+)"


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "StandInBackend/1"

    def log_message(self, fmt, *args):
        if self.server.verbose:
            sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    @property
    def state(self):
        return self.server.state

    def send_json(self, status, body):
        data = b"" if body is None else json.dumps(body).encode("utf-8")
        self.send_bytes(status, data, "application/json")

    def send_bytes(self, status, data, ctype):
        self.send_response(status)
        if data or status not in (204, 304):
            self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if data and self.command != "HEAD":
            self.wfile.write(data)

    def read_body(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        if not raw.strip():
            return {}
        try:
            body = json.loads(raw.decode("utf-8"))
        except (UnicodeDecodeError, ValueError) as e:
            raise bad("non_field_errors", "The request body is not valid JSON: %s" % e)
        if body is None:
            return {}
        if not isinstance(body, dict):
            raise bad("non_field_errors", "The request body must be a JSON object.")
        return body

    def dispatch(self):
        split = urllib.parse.urlsplit(self.path)
        # Repeated slashes count as one.
        path = re.sub("/+", "/", split.path).lstrip("/")
        path = urllib.parse.unquote(path)
        # Query values are taken as sent (the app does not encode them); only %XX is decoded.
        query = {}
        for part in split.query.split("&") if split.query else []:
            k, _, v = part.partition("=")
            query.setdefault(urllib.parse.unquote(k), []).append(urllib.parse.unquote(v))
        self.query = query

        self.out_type = "application/octet-stream"
        if self.command == "GET" and WebSocket.is_upgrade(self):
            return self.websocket(path)

        try:
            body = self.read_body() if self.command in ("POST", "PUT", "PATCH", "DELETE") else {}
            allowed = False
            for method, rx, auth, fn in ROUTES:
                m = rx.match(path)
                if not m:
                    continue
                if method != self.command:
                    allowed = True
                    continue
                with self.state.lock:
                    acct = None
                    if auth:
                        acct = self.authenticate()
                    status, out = fn(self, acct, body, **m.groupdict())
                if isinstance(out, (bytes, str)):
                    data = out.encode("utf-8") if isinstance(out, str) else out
                    return self.send_bytes(status, data, self.out_type)
                return self.send_json(status, out)
            if allowed:
                raise bad("detail", "Method %s is not allowed on /%s." % (self.command, path), 405)
            raise bad("detail", "There is no endpoint %s /%s." % (self.command, path), 404)
        except ApiError as e:
            self.send_json(e.status, e.body)
        except Exception as e:  # a bug here: answer instead of dropping the connection
            self.log_error("error on %s %s: %r", self.command, self.path, e)
            self.send_json(500, {"non_field_errors": ["Backend error: %r" % e]})

    def authenticate(self):
        header = self.headers.get("Authorization", "")
        if not header:
            raise bad("detail", "Authentication credentials were not provided.", 401)
        if not header.startswith("Token "):
            raise bad("detail", "Send the token as 'Authorization: Token <token>'.", 401)
        self.token = header[len("Token "):].strip()
        acct = self.state.account_by_token(self.token)
        if acct is None:
            raise bad("detail", "Invalid token: sign in again.", 401)
        return acct

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = dispatch

    def websocket(self, path):
        m = re.match(r"^events/([^/]+)/?$", path)
        if m:
            with self.state.lock:
                acct = next((a for a in self.state.accounts.values() if a["events_key"] == m.group(1)), None)
            if acct is None:
                return self.send_json(404, {"detail": ["No events socket at /%s." % path]})
            ws = WebSocket.handshake(self)
            if ws:
                EventsConnection(ws, self.state, acct["uid"]).run()
            return
        if path.rstrip("/") == "m2m":
            ws = WebSocket.handshake(self)
            if ws:
                RelayConnection(ws, self.state).run()
            return
        return self.send_json(404, {"detail": ["No websocket endpoint at /%s." % path]})


# -- non-app endpoints --

@route("POST", r"_reset", auth=False)
def reset(h, acct, body):
    old = h.server.state
    old.close_all()
    # a test may start from another announced version: {"version_code": N}
    version_code = (body or {}).get("version_code", h.server.version_code)
    h.server.state = State(old.seed_path, old.port, version_code)
    return 200, {"status": "reset"}


@route("GET", r"_state", auth=False)
def dump_state(h, acct, body):
    return 200, h.state.dump()


# -- files served without a token --

@route("GET", r"static/files/app_versions\.json", auth=False)
def app_versions(h, acct, body):
    v = h.state.app_version
    return 200, {"android": {"bradatia": {"versionCode": int(v["versionCode"]),
                                          "versionName": str(v.get("versionName", ""))}}}


@route("GET", r"install\.py", auth=False)
def install_script(h, acct, body):
    h.out_type = "text/x-python; charset=utf-8"
    return 200, INSTALL_SCRIPT.replace("@BACKEND@", h.state.base)


@route("POST", r"agent/register/", auth=False)
def register_board(h, acct, body):
    """The install script registers the board it ran on: the install token names the account, the
    board joins it as a new online device running the latest agent (pushes "added")."""
    st = h.state
    token = body.get("install_token") or ""
    acct = next((a for a in st.accounts.values() if a["install_token"] == token), None)
    if acct is None:
        raise bad("install_token", "No account has the install token %r." % token, 403)
    serial = str(body.get("serial") or "").strip()
    if not serial:
        raise bad("serial", "The board's serial is missing.")
    fields = {k: body.get(k) for k in BOARD_FIELDS}
    fields.update(serial=serial, name=fields["name"] or serial, agent_version=st.latest_agent)
    return 201, st.device_json(acct, st.add_device(acct, fields))


@route("GET", r"directories/(?P<key>[0-9a-f]+)\.json", auth=False)
def directory_file(h, acct, body, key):
    scan = h.state.scans.get(key)
    if scan is None:
        raise bad("detail", "This directory listing does not exist (any more); scan again.", 404)
    return 200, scan


@route("GET", r"uploads/(?P<uid>[0-9a-f]+)/(?P<name>[^/]+)", auth=False)
def upload_file(h, acct, body, uid, name):
    entry = h.state.upload_files.get(uid)
    if entry is None or entry[2] != name:
        raise bad("detail", "No uploaded file here.", 404)
    a = h.state.accounts.get(entry[0])
    dev = a["devices"].get(entry[1]) if a else None
    up = dev["uploads"].get(uid) if dev else None
    if up is None or up["deleted"]:
        raise bad("detail", "This upload was deleted.", 410)
    if time.time() > up["expire_time"]:
        raise bad("detail", "This upload has expired.", 410)
    h.out_type = "application/octet-stream"
    return 200, entry[3]


# -- sign in, sign up, profile --

@route("POST", r"auth/", auth=False)
def sign_in(h, acct, body):
    email, password = body.get("email"), body.get("password")
    if not email:
        raise bad("email", "Enter your e-mail address.")
    acct = h.state.account_by_email(email)
    if acct is None:
        raise bad("email", "There is no account with the e-mail address %s." % email)
    if not password:
        raise bad("password", "Enter your password.")
    if acct["password"] is None:
        raise bad("password", "This account has no password yet: use 'Forgot password' to set one.")
    if password != acct["password"]:
        raise bad("password", "Wrong password for %s." % acct["email"])
    if acct["two_factor"]:
        acct["pending_2fa_until"] = time.time() + h.state.two_factor_window
        return 200, {"2fa": True}
    return 200, {"token": h.state.new_token(acct)}


@route("DELETE", r"auth/")
def sign_out(h, acct, body):
    h.state.tokens.pop(h.token, None)
    return 204, None


@route("POST", r"verify-2fa-token/", auth=False)
def verify_2fa(h, acct, body):
    acct = h.state.account_by_email(body.get("email"))
    if acct is None or not acct["two_factor"]:
        raise bad("non_field_errors", "Two-factor sign-in is not on for this e-mail address.")
    if acct["pending_2fa_until"] < time.time():
        raise bad("non_field_errors", "No sign-in is waiting for a code: sign in with your password first.")
    code = str(body.get("token") or "").strip()
    if not code:
        raise bad("non_field_errors", "Enter the code from your authenticator app.")
    if code != acct["two_factor_code"]:
        raise bad("non_field_errors", "That code is not valid. Check your authenticator app and try again.")
    acct["pending_2fa_until"] = 0
    return 200, {"token": h.state.new_token(acct)}


@route("POST", r"register/", auth=False)
def register(h, acct, body):
    email = (body.get("email") or "").strip().lower()
    if not email:
        raise bad("email", "Enter your e-mail address.")
    if not re.match(r"^[^@\s]+@[^@\s]+\.[^@\s]+$", email):
        raise bad("email", "%s is not a valid e-mail address." % email)
    if h.state.account_by_email(email):
        raise bad("email", "An account with the e-mail address %s already exists: sign in instead." % email)
    acct = h.state._load_account({"email": email, "password": None, "name": "", "email_verified": False,
                                  "pro_account": False, "paid_account": False, "device_limit": 1})
    return 201, {"token": h.state.new_token(acct)}


@route("POST", r"reset-password/", auth=False)
def reset_password(h, acct, body):
    email = (body.get("email") or "").strip()
    if not email:
        raise bad("email", "Enter your e-mail address.")
    acct = h.state.account_by_email(email)
    if acct is None:
        raise bad("email", "There is no account with the e-mail address %s." % email)
    acct["password_reset_requested_at"] = time.time()
    return 200, {"detail": "Password reset instructions were sent to %s." % acct["email"]}


@route("GET", r"profile/")
def get_profile(h, acct, body):
    return 200, h.state.profile_json(acct)


@route("PUT", r"profile/")
def put_profile(h, acct, body):
    # Only the name is the user's to change; the other fields the app sends back are read-only.
    if body.get("name") is not None:
        name = str(body["name"]).strip()
        if len(name) > 100:
            raise bad("name", "The name can be at most 100 characters long.")
        acct["name"] = name
    return 200, h.state.profile_json(acct)


@route("DELETE", r"profile/")
def delete_profile(h, acct, body):
    password = body.get("password")
    if not password:
        raise bad("password", "Enter your password to delete the account.")
    if acct["password"] is None:
        raise bad("password", "This account has no password yet: set one with 'Forgot password' first.")
    if password != acct["password"]:
        raise bad("password", "Wrong password: the account was not deleted.")
    h.state.delete_account(acct)
    return 204, None


# -- devices --

def search_devices(state, acct, text, tags):
    regular, limited = state.split_limited(acct)
    text = (text or "").strip().lower()

    def by_text(d):
        return not text or text in (d.get("name") or "").lower() or text in (d.get("description") or "").lower()

    def by_tags(d):
        return all(state.tag_matches(acct, d, t) for t in tags)

    return ([d for d in regular if by_text(d) and by_tags(d)],
            [d for d in limited if by_text(d) and by_tags(d)],
            sum(1 for d in regular + limited if by_text(d)))


@route("GET", r"devices/")
def list_devices(h, acct, body):
    st = h.state
    text = (h.query.get("query") or [""])[0]
    tags = h.query.get("tag", [])
    devs, limited, n_query = search_devices(st, acct, text, tags)
    filters = []
    for field, (label, key_of, name_of) in FILTER_FIELDS.items():
        values = sorted({("filter:%s:%s" % (field, key_of(d)), name_of(d)) for d in acct["devices"].values()})
        filters.append({"key": field, "label": label, "values": [list(v) for v in values]})
    user_tags = sorted((st.tag_json(t) for t in acct["tags"].values()), key=lambda t: t["name"].lower())
    return 200, {
        "devices": [st.device_json(acct, d) for d in devs],
        "limited_devices": [st.device_json(acct, d) for d in limited],
        "index": acct["revision"],
        "tags": user_tags + st.filter_tags(acct),
        "counts": {"original": len(acct["devices"]), "query": n_query, "final": len(devs) + len(limited)},
        "filters": filters,
    }


@route("GET", r"devices/tagsearch/")
def tag_search(h, acct, body):
    raw = (h.query.get("data") or ["[]"])[0]
    try:
        tags = json.loads(raw) if raw else []
    except ValueError as e:
        raise bad("data", "data must be a JSON list of tags: %s" % e)
    if not isinstance(tags, list):
        raise bad("data", "data must be a JSON list of tags.")
    devs, _, _ = search_devices(h.state, acct, (h.query.get("query") or [""])[0], tags)
    return 200, [h.state.device_json(acct, d) for d in devs]


@route("GET", r"devices/" + SERIAL + "/")
def get_device(h, acct, body, serial):
    return 200, h.state.device_json(acct, h.state.device(acct, serial))


@route("PATCH", r"devices/" + SERIAL + "/")
def patch_device(h, acct, body, serial):
    st = h.state
    dev = st.device(acct, serial)
    if "name" in body:
        name = (body.get("name") or "").strip()
        if not name:
            raise bad("name", "The device name may not be blank.")
        if len(name) > 64:
            raise bad("name", "Device names can be at most 64 characters long.")
        dev["name"] = name
    if "wormhole_enabled" in body:
        on = body["wormhole_enabled"]
        if not isinstance(on, bool):
            raise bad("wormhole_enabled", "wormhole_enabled must be true or false.")
        if on and st.is_limited(acct, dev):
            raise bad("wormhole_enabled", "%s is over your plan's device limit: wormhole cannot be turned on."
                      % dev["name"], 403)
        dev["wormhole_enabled"] = on
        if on and not dev.get("wormhole_slug"):
            dev["wormhole_slug"] = secrets.token_hex(4)
    st.changed(acct, dev)
    return 200, st.device_json(acct, dev)


@route("DELETE", r"devices/" + SERIAL + "/")
def delete_device(h, acct, body, serial):
    st = h.state
    dev = st.device(acct, serial)
    del acct["devices"][serial]
    for uid in list(dev["tags"]):
        if not any(uid in d["tags"] for d in acct["devices"].values()):
            acct["tags"].pop(uid, None)
    st.drop_channels(serial)
    st.changed(acct, dev, "deleted")
    return 204, None


@route("POST", r"devices/" + SERIAL + "/reboot/")
def reboot_device(h, acct, body, serial):
    dev = h.state.device(acct, serial)
    h.state.reboot(acct, dev)
    return 200, {"status": "rebooting", "device": serial}


@route("POST", r"devices/" + SERIAL + "/ports/")
def open_port(h, acct, body, serial):
    st = h.state
    dev = st.device(acct, serial)
    identity = body.get("m2m_identity")
    service = body.get("service")
    if not identity:
        raise bad("m2m_identity", "m2m_identity is required: join the M2M relay first.")
    if identity not in st.identities:
        raise bad("m2m_identity", "Unknown M2M identity %s: it is not connected to the relay." % identity)
    if service not in SERVICES:
        raise bad("service", "Unknown service %r; use one of %s." % (service, ", ".join(SERVICES)))
    path = None
    if service == "remote-file":
        path = body.get("path")
        if not path:
            raise bad("path", "remote-file needs the path of the file.")
        if not at_least(dev.get("agent_version"), REMOTE_FILE_MIN_AGENT):
            raise bad("service", "The agent on %s (%s) is too old for remote-file; it needs %s or later."
                      % (dev["name"], dev.get("agent_version"), REMOTE_FILE_MIN_AGENT))
    st.require_usable(acct, dev, service)
    chan = st.open_channel(acct, dev, identity, service, path)
    start_port(st, identity, chan)
    out = {"port": chan["port"], "service": service}
    if path:
        out["path"] = path
    return 200, out


# -- tags on a device --

@route("GET", r"devices/" + SERIAL + "/devicetags/")
def device_tags(h, acct, body, serial):
    dev = h.state.device(acct, serial)
    return 200, [h.state.tag_json(acct["tags"][t]) for t in dev["tags"]]


def require_pro(acct):
    if not acct["pro_account"]:
        raise bad("non_field_errors", "Tags are a pro account feature.", 403)


@route("POST", r"devices/" + SERIAL + "/devicetags/")
def add_device_tag(h, acct, body, serial):
    require_pro(acct)
    dev = h.state.device(acct, serial)
    tag = h.state.attach_tag(acct, dev, body.get("name"))
    h.state.changed(acct, dev)
    return 201, h.state.tag_json(tag)


@route("PATCH", r"devices/" + SERIAL + "/devicetags/(?P<uid>[^/]+)/")
def rename_device_tag(h, acct, body, serial, uid):
    """The device's tag uid is replaced by the tag called name (made if new), so other devices
    keep theirs."""
    require_pro(acct)
    st = h.state
    dev = st.device(acct, serial)
    if uid not in dev["tags"]:
        raise bad("detail", "%s has no tag with uid %s." % (dev["name"], uid), 404)
    name = st.check_tag_name(body.get("name"))
    same = next((t for t in acct["tags"].values() if t["name"].lower() == name.lower()), None)
    if same is not None and same["uid"] != uid and same["uid"] in dev["tags"]:
        raise bad("name", "%s already has the tag '%s'." % (dev["name"], same["name"]))
    pos = dev["tags"].index(uid)
    st.detach_tag(acct, dev, uid)
    tag = st.attach_tag(acct, dev, name)
    dev["tags"].remove(tag["uid"])
    dev["tags"].insert(pos, tag["uid"])
    st.changed(acct, dev)
    return 200, st.tag_json(tag)


@route("DELETE", r"devices/" + SERIAL + "/devicetags/(?P<uid>[^/]+)/")
def delete_device_tag(h, acct, body, serial, uid):
    require_pro(acct)
    dev = h.state.device(acct, serial)
    tag = h.state.detach_tag(acct, dev, uid)
    h.state.changed(acct, dev)
    return 200, h.state.tag_json(tag)


# -- cloud --

def cloud_device(st, acct, serial):
    dev = st.device(acct, serial)
    if not at_least(dev.get("agent_version"), CLOUD_MIN_AGENT):
        raise bad("non_field_errors", "The cloud needs agent %s or later; %s has %s."
                  % (CLOUD_MIN_AGENT, dev["name"], dev.get("agent_version")))
    return dev


@route("POST", r"devices/" + SERIAL + "/directory/actions/scan/?")
def cloud_scan(h, acct, body, serial):
    st = h.state
    dev = cloud_device(st, acct, serial)
    st.require_usable(acct, dev, "the cloud")
    st.scan(dev)
    st.emit(acct, {"event": "upload:scan", "device": serial})
    return 200, {"status": "ok"}


@route("GET", r"devices/" + SERIAL + "/directory/")
def cloud_directory(h, acct, body, serial):
    dev = cloud_device(h.state, acct, serial)
    if not dev["scan_key"]:
        return 200, {"status": "not_scanned", "directory_url": None}
    return 200, {"status": "ok", "directory_url": "%sdirectories/%s.json" % (h.state.base, dev["scan_key"])}


@route("GET", r"devices/" + SERIAL + "/remote-directory/")
def cloud_remote_directory(h, acct, body, serial):
    dev = cloud_device(h.state, acct, serial)
    if not dev["scan_key"]:
        raise bad("non_field_errors", "%s has not been scanned yet." % dev["name"], 404)
    return 200, h.state.scans[dev["scan_key"]]


@route("GET", r"devices/" + SERIAL + "/uploads/")
def cloud_uploads(h, acct, body, serial):
    dev = cloud_device(h.state, acct, serial)
    return 200, {"status": "ok", "uploads": {k: v for k, v in dev["uploads"].items() if not v["deleted"]}}


@route("PUT", r"devices/" + SERIAL + "/uploads/")
def cloud_upload(h, acct, body, serial):
    dev = cloud_device(h.state, acct, serial)
    path = (h.query.get("path") or [""])[0]
    up = h.state.start_upload(acct, dev, path)
    return 200, {"status": "ok", "upload": dict(up)}


@route("DELETE", r"devices/" + SERIAL + "/uploads/(?P<uid>[^/]+)/?")
def cloud_delete(h, acct, body, serial, uid):
    st = h.state
    dev = cloud_device(st, acct, serial)
    up = dev["uploads"].get(uid)
    if up is None or up["deleted"]:
        raise bad("detail", "No upload %s on %s." % (uid, dev["name"]), 404)
    up["deleted"] = True
    st.upload_files.pop(uid, None)
    st.emit(acct, {"event": "upload:delete", "device": serial, "upload_id": uid})
    return 200, {"status": "ok"}


def main():
    p = argparse.ArgumentParser(description="Stand-in for the app's backend.")
    p.add_argument("--port", type=int, default=0, help="port on 127.0.0.1 (0 picks a free one)")
    p.add_argument("--seed", default=os.path.join(HERE, "seed.json"), help="seed state (JSON)")
    p.add_argument("--version-code", type=int, default=None,
                   help="versionCode the version file announces (default: the seed's)")
    p.add_argument("--verbose", action="store_true", help="log every request to stderr")
    args = p.parse_args()

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.verbose = args.verbose
    server.version_code = args.version_code
    port = server.server_address[1]
    server.state = State(args.seed, port, args.version_code)
    threading.Thread(target=pinger, args=(server,), daemon=True).start()
    threading.Thread(target=event_sender, daemon=True).start()
    print("LISTENING %d" % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
