#!/usr/bin/env python3
"""Stand-in for the services the app talks to, on this machine only (127.0.0.1).

The usage statistics broker is a small STOMP broker: it takes the login it is configured with,
answers CONNECTED with a session id of the form ID:stub-<client port>-<epoch ms>-<n>, keeps the
body of each SEND to /queue/product.<product_id>.statistics as a file in <data>/statistics/ and
acknowledges it with a RECEIPT. Any other login or destination gets an ERROR.

    python3 stubs/server.py [--data DIR] [--stomp-port 61613]
                            [--stomp-login product] [--stomp-passcode PASSCODE]

`python3 stubs/server.py --read FILE` prints the fields of a kept body (a serialized SendStruct).
"""
import argparse
import os
import socketserver
import threading
import time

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
    broker = Broker(config)
    print("statistics broker on 127.0.0.1:%d" % config.stomp_port, flush=True)
    broker.serve_forever()


if __name__ == "__main__":
    main()
