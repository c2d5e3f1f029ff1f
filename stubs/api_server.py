#!/usr/bin/env python3
"""Stand-in for the IPTV server that the app talks to (which can't be had here).

A small HTTP server on 127.0.0.1, Python 3 standard library only, its data in data.json beside it.
It answers GET /api/settings/public, /api/categories and /api/channels[?category_id=N], serves
stubs/media/ at /media/, and 404 for anything else; every answer allows any origin.

    python3 stubs/api_server.py PORT
"""
import json
import mimetypes
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
MEDIA = os.path.join(HERE, "media")

with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)


def channels(query):
    names = {c["id"]: c["name"] for c in DATA["categories"]}
    wanted = query.get("category_id", [None])[0]
    return [dict(c, category_name=names.get(c["category_id"], ""))
            for c in DATA["channels"] if wanted is None or str(c["category_id"]) == wanted]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if url.path == "/api/settings/public":
            self.send_json({"success": True, "settings": DATA["settings"]})
        elif url.path == "/api/categories":
            self.send_json({"success": True, "categories": DATA["categories"]})
        elif url.path == "/api/channels":
            self.send_json({"success": True, "channels": channels(query)})
        elif not (url.path.startswith("/media/") and self.send_media(url.path[len("/media/"):])):
            self.send_body(404, "application/json", b'{"success": false, "message": "Not found"}')

    def send_media(self, name):
        path = os.path.realpath(os.path.join(MEDIA, name))
        if not path.startswith(MEDIA + os.sep) or not os.path.isfile(path):
            return False
        with open(path, "rb") as f:
            self.send_body(200, mimetypes.guess_type(path)[0] or "application/octet-stream", f.read())
        return True

    def send_json(self, obj):
        self.send_body(200, "application/json; charset=utf-8", json.dumps(obj, ensure_ascii=False).encode("utf-8"))

    def send_body(self, status, content_type, body):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Access-Control-Allow-Origin", "*")
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(f"IPTV stand-in server on http://127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()
