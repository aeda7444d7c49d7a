#!/usr/bin/env python3
"""Stand-in for the app's update server, which can't be had here. Serves the JSON manifest that
UpdateManager reads, made from the arguments, at /gallalix-tv.json, and the APK file that --apk
names at /gallalix-tv.apk. Prints the manifest's URL, for -Dgallalix.update.url, then serves."""
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, default=8800)
parser.add_argument("--version-name", required=True)
parser.add_argument("--version-code", type=int, required=True)
parser.add_argument("--notes", default="")
parser.add_argument("--apk", required=True)
args = parser.parse_args()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == "/gallalix-tv.json":
            body = json.dumps({
                "version_name": args.version_name,
                "version_code": args.version_code,
                "apk_url": f"http://{self.headers['Host']}/gallalix-tv.apk",
                "release_notes": args.notes,
            }).encode()
            kind = "application/json"
        elif self.path == "/gallalix-tv.apk":
            with open(args.apk, "rb") as apk:
                body = apk.read()
            kind = "application/vnd.android.package-archive"
        else:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
print(f"http://127.0.0.1:{server.server_port}/gallalix-tv.json", flush=True)
server.serve_forever()
