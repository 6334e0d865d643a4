#!/usr/bin/env python3
"""Stand-in for the services the app talks to, on this machine only (127.0.0.1).

HTTP on port 18080, where reader.json's service URLs point:
- HEAD / answers 200: the reachability probes.
- Account (/account/register, /account/login): register keeps the account (email, password, names
  and the professional fields) in <data>/accounts.json and answers its user_id, or
  DuplicateEmailError for an email it holds. Login answers UserAuthenticationFailed for an unknown
  email or a wrong password. It is the licence server too, and grants no subscription: a right email
  and password get NoSubscriptionError.

- Content delivery (/cds/): serves the files of the content folder (--content). resources.json is
  the manifest made from them: "css" (the .css file), "config" (the .json files by name),
  "tab_icon" (<tab>_icon.png, for every density) and "cgdb" (the .pdb files); it is as new as the
  newest file. HEAD answers Date and Content-Length; If-Modified-Since is answered 304 when the
  file is not newer. A .pdb file is served as the split bundle the app reads: 4 digits entry count,
  then per entry 4 digits size, the name, a 0 byte and at most 9999 bytes, last part first.
  --fail NAME answers 500 to the GET of that file, so an update fails part way.
  The ad service, which is not rebuilt, answers through it: /cds/ads lists the ad files of the
  folder --ads (one URL a line; with published_at, only those newer), and /cds/ads/<file> serves
  each, as files are served. `java -cp target/classes stubs/AdFiles.java stubs/ads DIR` makes
  the ad files from their plain descriptions.

- Push messages (/push/): the folder --push holds categories.json ([{id, label, order_id}]) and
  messages.json ([{id, title, body, publish_at, expire_at, prestitial, categories}]). An item is
  as new as its "modified_at" (epoch s), else as its file; one with "deleted": true is listed as
  deleted. GET messages/<subscription>?limit=&modified_since= lists what changed since, newest
  first, with processed_at; GET message/<product>/<id> answers one message; PUT
  subscriptions/<subscription>/settings/<push id> {"request": {"categories": [ids]}} keeps the
  device's categories in <data>/push_settings.json, and that subscription then gets only the
  messages of those categories.

The usage statistics broker is a small STOMP broker on port 61613: it takes the login it is
configured with, answers CONNECTED with a session id of the form ID:stub-<client port>-<epoch ms>-<n>,
keeps the body of each SEND to /queue/product.<product_id>.statistics as a file in
<data>/statistics/ and acknowledges it with a RECEIPT. Any other login or destination gets an ERROR.

    python3 stubs/server.py [--data DIR] [--content DIR] [--ads DIR] [--push DIR]
                            [--http-port 18080] [--stomp-port 61613]
                            [--stomp-login product] [--stomp-passcode PASSCODE]

`python3 stubs/server.py --read FILE` prints the fields of a kept body (a serialized SendStruct).
"""
import argparse
import email.utils
import http.server
import json
import os
import socketserver
import threading
import time
import urllib.parse

STATISTICS_QUEUE = "/queue/product.%d.statistics"


def read_frame(stream):
    """Reads one STOMP frame: (command, headers, body), or None when the connection closes."""
    line = b"\n"
    while line in (b"\n", b"\r\n"):  # heart-beats
        line = stream.readline()
        if not line:
            return None
    command = line.decode().strip()
    headers = {}
    while True:
        line = stream.readline().decode().rstrip("\r\n")
        if not line:
            break
        key, _, value = line.partition(":")
        headers.setdefault(key, value)
    if "content-length" in headers:
        body = stream.read(int(headers["content-length"]))
        stream.read(1)
    else:
        body = b""
        while True:
            b = stream.read(1)
            if b in (b"", b"\0"):
                break
            body += b
    return command, headers, body


def write_frame(stream, command, headers, body=b""):
    head = command + "\n" + "".join("%s:%s\n" % item for item in headers.items()) + "\n"
    stream.write(head.encode() + body + b"\0")
    stream.flush()


class StompHandler(socketserver.StreamRequestHandler):
    def handle(self):
        config = self.server.config
        frame = read_frame(self.rfile)
        if frame is None:
            return
        command, headers, _ = frame
        if command not in ("CONNECT", "STOMP") or headers.get("login") != config.stomp_login \
                or headers.get("passcode") != config.stomp_passcode:
            write_frame(self.wfile, "ERROR", {"message": "login refused"})
            return
        with self.server.lock:
            self.server.sessions += 1
            session = "ID:stub-%d-%d-%d" % (self.client_address[1], int(time.time() * 1000),
                                            self.server.sessions)
        write_frame(self.wfile, "CONNECTED", {"session": session})
        while True:
            frame = read_frame(self.rfile)
            if frame is None or frame[0] == "DISCONNECT":
                return
            command, headers, body = frame
            if command != "SEND" or headers.get("destination") != config.queue:
                write_frame(self.wfile, "ERROR", {"message": "unknown destination"})
                return
            with self.server.lock:
                folder = os.path.join(config.data, "statistics")
                os.makedirs(folder, exist_ok=True)
                name = os.path.join(folder, "%06d.bin" % (len(os.listdir(folder)) + 1))
                with open(name, "wb") as f:
                    f.write(body)
            if "receipt" in headers:
                write_frame(self.wfile, "RECEIPT", {"receipt-id": headers["receipt"]})


class Broker(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True

    def __init__(self, config):
        super().__init__(("127.0.0.1", config.stomp_port), StompHandler)
        self.config = config
        self.lock = threading.Lock()
        self.sessions = 0


class HttpHandler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self, status, body=b"", headers=None):
        self.send_response(status)
        for key, value in (headers or {}).items():
            self.send_header(key, value)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def answer_json(self, status, value):
        self.answer(status, json.dumps(value).encode(), {"Content-Type": "application/json"})

    def error(self, code):
        self.answer_json(400, {"error": {"code": code}})

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        query = dict(urllib.parse.parse_qsl(url.query))
        if url.path == "/":
            self.answer(200)
        elif url.path == "/account/login" and self.command == "GET":
            self.server.account.login(self, query)
        elif url.path.startswith("/cds/"):
            self.server.cds.get(self, url.path[len("/cds/"):], query)
        elif url.path.startswith("/push/") and self.command == "GET":
            self.server.push.get(self, url.path.split("/")[2:], query)
        else:
            self.answer(404)

    def do_PUT(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        parts = self.path.split("/")[2:]
        if self.path.startswith("/push/subscriptions/") and len(parts) == 4 and parts[2] == "settings":
            try:
                categories = json.loads(body)["request"]["categories"]
            except (ValueError, KeyError, TypeError):
                return self.answer(400)
            self.server.push.subscribe(self, parts[1], categories)
        else:
            self.answer(404)

    def modified_since(self, mtime):
        """Whether a file of this mtime is newer than the request's If-Modified-Since."""
        since = self.headers.get("If-Modified-Since")
        if since is None:
            return True
        try:
            return int(mtime) > email.utils.parsedate_to_datetime(since).timestamp()
        except (TypeError, ValueError):
            return True

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.path == "/account/register":
            try:
                request = json.loads(body)["request"]
            except (ValueError, KeyError, TypeError):
                return self.error("InvalidRequest")
            self.server.account.register(self, request)
        else:
            self.answer(404)

    def log_message(self, format, *args):
        pass


class Account:
    """The sign-in service, and the licence server that grants no subscription."""

    def __init__(self, config):
        self.file = os.path.join(config.data, "accounts.json")
        self.product_id = config.product_id
        self.lock = threading.Lock()

    def accounts(self):
        if not os.path.exists(self.file):
            return {}
        with open(self.file) as f:
            return json.load(f)

    def register(self, handler, request):
        fields = ("email", "password", "first_name", "last_name")
        if not all(isinstance(request.get(key), str) and request[key] for key in fields):
            return handler.error("InvalidRequest")
        if request.get("product_id") != self.product_id:
            return handler.error("UnknownProduct")
        with self.lock:
            accounts = self.accounts()
            email = request["email"].lower()
            if email in accounts:
                return handler.error("DuplicateEmailError")
            account = {key: request[key] for key in fields}
            account["product_id"] = request.get("product_id")
            account["extra_parameters"] = request.get("extra_parameters")
            account["user_id"] = len(accounts) + 1
            accounts[email] = account
            with open(self.file, "w") as f:
                json.dump(accounts, f, indent=1)
        handler.answer_json(200, {"response": {"user_id": account["user_id"]}})

    def login(self, handler, query):
        with self.lock:
            account = self.accounts().get(query.get("email", "").lower())
        if account is None or account["password"] != query.get("password"):
            return handler.error("UserAuthenticationFailed")
        handler.error("NoSubscriptionError")


class ContentDelivery:
    """Serves the content folder: its manifest, its files, and its databases as split bundles."""

    PART = 8192
    DENSITIES = ("android_72x72", "android_48x48", "android_36x37")

    def __init__(self, config):
        self.folder = config.content
        self.ads = config.ads
        self.fail = config.fail
        self.base = "http://127.0.0.1:%d/cds/" % config.http_port

    def ad_list(self, query):
        since = int(query.get("published_at") or 0)
        names = sorted(n for n in os.listdir(self.ads) if n.endswith(".ad")) if os.path.isdir(self.ads) else []
        mtimes = {n: os.path.getmtime(os.path.join(self.ads, n)) for n in names}
        body = "".join("%sads/%s\n" % (self.base, n) for n in names if int(mtimes[n]) > since)
        return body.encode(), max(mtimes.values() or [0])

    def files(self):
        if not os.path.isdir(self.folder):
            return []
        return sorted(name for name in os.listdir(self.folder)
                      if os.path.isfile(os.path.join(self.folder, name)) and name != "resources.json")

    def manifest(self):
        names = self.files()
        manifest = {"cgdb": [self.base + n for n in names if n.endswith(".pdb")]}
        css = [n for n in names if n.endswith(".css")]
        if css:
            manifest["css"] = self.base + css[0]
        config = {n[:-5]: self.base + n for n in names if n.endswith(".json")}
        if config:
            manifest["config"] = config
        icons = {n[:-len("_icon.png")]: {d: self.base + n for d in self.DENSITIES}
                 for n in names if n.endswith("_icon.png")}
        if icons:
            manifest["tab_icon"] = icons
        mtime = max([os.path.getmtime(os.path.join(self.folder, n)) for n in names] or [0])
        return json.dumps(manifest).encode(), mtime

    @staticmethod
    def bundle(name, data):
        parts = [data[i:i + ContentDelivery.PART] for i in range(0, len(data), ContentDelivery.PART)]
        out = b"%04d" % len(parts)
        for part in reversed(parts):
            out += b"%04d" % len(part) + name.encode() + b"\0" + part
        return out

    def get(self, handler, name, query):
        if name == "resources.json":
            body, mtime = self.manifest()
        elif name == "ads":
            body, mtime = self.ad_list(query)
        else:
            if name.startswith("ads/") and os.path.isfile(os.path.join(self.ads, name[4:])):
                path = os.path.join(self.ads, name[4:])
            elif name in self.files():
                path = os.path.join(self.folder, name)
            else:
                return handler.answer(404)
            mtime = os.path.getmtime(path)
            with open(path, "rb") as f:
                body = f.read()
            if name.endswith(".pdb"):
                body = self.bundle(name[:-4], body)
        if not handler.modified_since(mtime):
            return handler.answer(304)
        if handler.command == "GET" and name == self.fail:
            return handler.answer(500)
        handler.answer(200, body)


class PushMessages:
    """Serves the messages and categories of the push folder to each subscription."""

    def __init__(self, config):
        self.folder = config.push
        self.settings = os.path.join(config.data, "push_settings.json")
        self.lock = threading.Lock()

    def items(self, name):
        path = os.path.join(self.folder, name)
        if not os.path.exists(path):
            return []
        with open(path) as f:
            items = json.load(f)
        for item in items:
            item.setdefault("modified_at", int(os.path.getmtime(path)))
        return items

    def subscribed(self, subscription):
        with self.lock:
            if not os.path.exists(self.settings):
                return None
            with open(self.settings) as f:
                return json.load(f).get(subscription)

    def get(self, handler, parts, query):
        if len(parts) == 2 and parts[0] == "messages":
            since = int(query.get("modified_since") or 0)
            limit = int(query.get("limit") or 0)
            categories = self.subscribed(parts[1])
            answer = {}
            for name, key in (("categories.json", "categories"), ("messages.json", "messages")):
                changed = [item for item in self.items(name) if item["modified_at"] > since]
                if key == "messages" and categories is not None:
                    changed = [m for m in changed if not m.get("categories")
                               or set(map(str, m["categories"])) & set(map(str, categories))]
                changed.sort(key=lambda item: -item["modified_at"])
                published = [item for item in changed if not item.get("deleted")]
                answer[key] = {"deleted": [item["id"] for item in changed if item.get("deleted")],
                               "published": published[:limit] if limit > 0 else published}
            handler.answer_json(200, {"response": answer, "processed_at": str(int(time.time()))})
        elif len(parts) == 3 and parts[0] == "message":
            found = [m for m in self.items("messages.json") if str(m["id"]) == parts[2] and not m.get("deleted")]
            if found:
                handler.answer_json(200, {"response": found[0]})
            else:
                handler.answer(404)
        else:
            handler.answer(404)

    def subscribe(self, handler, subscription, categories):
        with self.lock:
            settings = {}
            if os.path.exists(self.settings):
                with open(self.settings) as f:
                    settings = json.load(f)
            settings[subscription] = categories
            with open(self.settings, "w") as f:
                json.dump(settings, f)
        handler.answer_json(200, {"response": {"categories": categories}})


class HttpServer(http.server.ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, config):
        super().__init__(("127.0.0.1", config.http_port), HttpHandler)
        self.account = Account(config)
        self.cds = ContentDelivery(config)
        self.push = PushMessages(config)


def read_varint(data, pos):
    value = shift = 0
    while True:
        b = data[pos]
        pos += 1
        value |= (b & 0x7F) << shift
        shift += 7
        if b < 0x80:
            return value, pos


def dump(data, indent=""):
    """Prints protobuf fields by number; a length-delimited field that parses is shown nested."""
    pos = 0
    while pos < len(data):
        key, pos = read_varint(data, pos)
        number, wire = key >> 3, key & 7
        if wire == 0:
            value, pos = read_varint(data, pos)
            print("%s%d: %d" % (indent, number, value))
        elif wire == 2:
            size, pos = read_varint(data, pos)
            value = data[pos:pos + size]
            pos += size
            print("%s%d: %s" % (indent, number, value.hex()))
            try:
                dump(value, indent + "  ")
            except (IndexError, ValueError):
                pass
        elif wire in (1, 5):
            size = 8 if wire == 1 else 4
            print("%s%d: %s" % (indent, number, data[pos:pos + size].hex()))
            pos += size
        else:
            raise ValueError("wire type %d" % wire)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--data", default=os.path.join("target", "server"))
    parser.add_argument("--content", default=os.path.join("target", "server", "content"))
    parser.add_argument("--fail", help="a content file whose GET answers 500")
    parser.add_argument("--ads", default=os.path.join("target", "server", "ads"))
    parser.add_argument("--push", default=os.path.join("target", "server", "push"))
    parser.add_argument("--http-port", type=int, default=18080)
    parser.add_argument("--stomp-port", type=int, default=61613)
    parser.add_argument("--stomp-login", default="product")
    parser.add_argument("--stomp-passcode", default="STAT_PASSWORD_PLACEHOLDER")
    parser.add_argument("--product-id", type=int, default=101)
    parser.add_argument("--read", help="print the fields of a kept statistics body")
    config = parser.parse_args()
    if config.read:
        with open(config.read, "rb") as f:
            dump(f.read())
        return
    config.queue = STATISTICS_QUEUE % config.product_id
    os.makedirs(config.data, exist_ok=True)
    broker = Broker(config)
    threading.Thread(target=broker.serve_forever, daemon=True).start()
    http_server = HttpServer(config)
    print("services on http://127.0.0.1:%d/, statistics broker on 127.0.0.1:%d"
          % (config.http_port, config.stomp_port), flush=True)
    http_server.serve_forever()


if __name__ == "__main__":
    main()
