#!/usr/bin/env python3
# A second Privetor account driven from the command line against the running stand-in (stubs/server.py).
# Usage: python3 stubs/peer.py [--port 443] COMMAND ...   (see stubs/README.md). Standard library only.
import argparse, http.client, json, os, socket, ssl, sys, time, uuid
from urllib.parse import quote, urlsplit


class Conn(http.client.HTTPSConnection):
    """Connects to --address but verifies the certificate and sends SNI / Host for the real name."""

    def __init__(self, host, port, address, context):
        super().__init__(host, port, context=context, timeout=40)
        self.address = address

    def connect(self):
        sock = socket.create_connection((self.address or self.host, self.port), self.timeout)
        sock.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
        self.sock = self._context.wrap_socket(sock, server_hostname=self.host)


def main():
    p = argparse.ArgumentParser(description="Acts as a second Privetor account against the stand-in.")
    p.add_argument("--server", default="https://api.dev.example")
    p.add_argument("--address", default="127.0.0.1", help="connect here instead of resolving the host ('' resolves)")
    p.add_argument("--port", type=int, help="default: the server URL's port, else 443")
    ca = next((f for f in ("target/android/server.crt", "target/android/server.pem") if os.path.exists(f)),
              "target/android/server.crt")
    p.add_argument("--ca", default=os.environ.get("PRIVETOR_CA", ca), help="CA file (env PRIVETOR_CA)")
    p.add_argument("--state", default="target/peer-state.json")
    p.add_argument("command")
    p.add_argument("args", nargs="*")
    p.add_argument("--video", action="store_true", help="call: video instead of audio")
    a = p.parse_intermixed_args()
    url = urlsplit(a.server)
    if not os.path.isfile(a.ca):
        sys.exit(f"no CA file {a.ca!r}: pass --ca or set PRIVETOR_CA")
    ctx = ssl.create_default_context(cafile=a.ca)
    conn = Conn(url.hostname, a.port or url.port or 443, a.address, ctx)
    state = json.load(open(a.state)) if os.path.exists(a.state) else {}

    def save():
        os.makedirs(os.path.dirname(a.state) or ".", exist_ok=True)
        with open(a.state, "w") as f:
            json.dump(state, f, indent=1)

    def send(method, path, body=None, token=None):
        headers = {"Content-Type": "application/json", "X-Privetor-Device": "peer.py"}
        if token:
            headers["Authorization"] = "Bearer " + token
        data = None if body is None else json.dumps(body).encode()
        for attempt in (1, 2):
            try:
                conn.request(method, path, data, headers)
                r = conn.getresponse()
                return r.status, json.loads(r.read() or b"{}")
            except (http.client.RemoteDisconnected, ConnectionResetError, BrokenPipeError):
                conn.close()  # a kept-alive connection the server closed: try once more
                if attempt == 2:
                    raise

    def call(method, path, body=None, auth=True):
        status, out = send(method, path, body, state.get("accessToken") if auth else None)
        if auth and status == 401 and out.get("error", {}).get("code") == "unauthorized" and state.get("refreshToken"):
            s2, fresh = send("POST", "/v1/auth/refresh", {"refreshToken": state["refreshToken"]})
            if s2 == 200:
                state.update(fresh)
                save()
                status, out = send(method, path, body, state["accessToken"])
        if status >= 400:
            print(json.dumps(out, indent=1))
            sys.exit(f"HTTP {status}")
        return out

    def show(out):
        print(json.dumps(out, indent=1))

    def person(who):
        found = call("GET", "/v1/people?query=" + quote(who))["people"]
        if not found:
            sys.exit(f"nobody found for {who!r}")
        return found[0]

    cmd, args = a.command, a.args
    need = {"create": 3, "login": 2, "find": 1, "add": 1, "call": 1, "accept": 1, "decline": 1, "hangup": 1,
            "outbox": 1}
    if len(args) < need.get(cmd, 0):
        sys.exit(f"{cmd}: needs {need[cmd]} argument(s)")
    if cmd == "create":
        show(call("POST", "/dev/accounts", {"email": args[0], "name": args[1], "password": args[2]}, auth=False))
    elif cmd == "login":
        state.setdefault("deviceId", "peer-" + uuid.uuid4().hex[:12])
        out = call("POST", "/v1/auth/email/login",
                   {"email": args[0], "password": args[1], "deviceId": state["deviceId"]}, auth=False)
        state.update(out, email=args[0])
        save()
        show(out)
    elif cmd == "find":
        show(call("GET", "/v1/people?query=" + quote(args[0])))
    elif cmd == "add":
        who = person(args[0])
        show(call("POST", "/v1/contacts", {"personId": who["id"], "name": args[1] if len(args) > 1 else who["name"]}))
    elif cmd == "call":
        who = person(args[0])
        show(call("POST", "/v1/calls", {"calleeId": who["id"], "media": "video" if a.video else "audio"}))
    elif cmd == "wait-call":
        deadline, after = time.time() + float(args[0] if args else 60), 0
        while time.time() < deadline:
            wait = max(1, min(25, int(deadline - time.time())))
            out = call("GET", f"/v1/events?after={after}&wait={wait}")
            after = out["cursor"]
            for e in out["events"]:
                c = e.get("payload", {})
                if c.get("calleeId") == state.get("userId") and c.get("state") == "ringing":
                    c = call("GET", f"/v1/calls/{c['id']}")
                    if c["state"] == "ringing":
                        return show(c)
        sys.exit("no ringing call")
    elif cmd == "accept":
        show(call("POST", f"/v1/calls/{args[0]}/accept", {}))
    elif cmd in ("decline", "hangup"):
        show(call("POST", f"/v1/calls/{args[0]}/end", {}))
    elif cmd == "calls":
        show(call("GET", "/v1/calls"))
    elif cmd == "outbox":
        show(call("GET", "/dev/outbox?email=" + quote(args[0]), auth=False))
    elif cmd == "config":
        body = {k: json.loads(v) for k, v in (x.split("=", 1) for x in args)}
        show(call("POST", "/dev/config", body, auth=False))
    elif cmd == "crashes":
        show(call("GET", "/dev/crashes", auth=False))
    else:
        sys.exit(f"unknown command {cmd!r}: create login find add call wait-call accept decline hangup calls "
                 "outbox config crashes")


if __name__ == "__main__":
    main()
