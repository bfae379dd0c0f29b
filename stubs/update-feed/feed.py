#!/usr/bin/env python3
"""Stand-in for the maker's update feed: answers the app's self-update checks from this folder.

Publish a release by dropping its file into releases/<app id>/<version>.apk (any extension);
GET /<app id>/latest answers {"version": ..., "link": ...} for the highest version there (404 when
there is none), and GET /<app id>/<file> serves the file the link names.
Start: python3 stubs/update-feed/feed.py [port] [address]   (default 8470 on 127.0.0.1)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RELEASES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "releases")


def version_key(v):
    return [int(p) if p.isdigit() else 0 for p in v.split(".")]


def latest(app):
    folder = os.path.join(RELEASES, app)
    files = [f for f in os.listdir(folder) if not f.startswith(".")] if os.path.isdir(folder) else []
    if not files:
        return None
    best = max(files, key=lambda f: version_key(os.path.splitext(f)[0]))
    return os.path.splitext(best)[0], best


class Feed(BaseHTTPRequestHandler):
    def do_GET(self):
        parts = self.path.strip("/").split("/")
        if len(parts) != 2 or ".." in parts:
            return self.send_error(404)
        app, name = parts
        if name == "latest":
            found = latest(app)
            if found is None:
                return self.send_error(404, "no release of " + app)
            host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
            body = json.dumps({"version": found[0], "link": "http://%s/%s/%s" % (host, app, found[1])}).encode()
            kind = "application/json"
        else:
            path = os.path.join(RELEASES, app, name)
            if not os.path.isfile(path):
                return self.send_error(404)
            with open(path, "rb") as f:
                body = f.read()
            kind = "application/octet-stream"
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8470
    address = sys.argv[2] if len(sys.argv) > 2 else "127.0.0.1"
    print("update feed on http://%s:%d, releases in %s" % (address, port, RELEASES), flush=True)
    ThreadingHTTPServer((address, port), Feed).serve_forever()
