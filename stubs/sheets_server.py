#!/usr/bin/env python3
"""Stand-in for Google's servers, for runs and tests of the Sheets job without the internet.
It serves only what SheetsService calls: the OAuth token end point, Drive v3 files.list, and
Sheets v4 spreadsheets.get, values:batchGet and values:batchUpdate.

    python3 stubs/sheets_server.py DATA_DIR PORT

DATA_DIR holds one JSON file a spreadsheet, <id>.json: {"name": ..., "folder": ...,
"sheets": [{"title": ..., "values": [[...], ...]}]}. batchUpdate writes the cells back into it."""
import gzip, json, os, re, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

DATA, LOCK = sys.argv[1], threading.Lock()


def load(sid):
    with open(os.path.join(DATA, sid + ".json")) as f:
        return json.load(f)


def sheet(book, a1):
    """The sheet an A1 range names, and its first cell as 0-based (row, col)."""
    title, col, row = re.fullmatch(r"'?(.*?)'?(?:!([A-Z]+)(\d+)(?::[A-Z]+\d+)?)?", a1).groups()
    index = 0
    for letter in col or "A":
        index = index * 26 + ord(letter) - 64
    return next(s for s in book["sheets"] if s["title"] == title), int(row or 1) - 1, index - 1


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, method):
        url = urlparse(self.path)
        path, query = unquote(url.path), parse_qs(url.query)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        while self.headers.get("Transfer-Encoding") == "chunked":
            size = int(self.rfile.readline(), 16)
            body += self.rfile.read(size)
            self.rfile.readline()
            if not size:
                break
        if self.headers.get("Content-Encoding") == "gzip":
            body = gzip.decompress(body)
        if method == "POST" and path == "/token":
            return self.answer(200, {"access_token": "stand-in-token", "token_type": "Bearer", "expires_in": 3600})
        if not self.headers.get("Authorization", "").startswith("Bearer "):
            return self.answer(401, {"error": {"code": 401, "message": "no access token"}})
        if method == "GET" and path == "/drive/v3/files":
            folder = re.search(r"'([^']*)' in parents", query.get("q", [""])[0]).group(1)
            books = [(load(n[:-5]), n[:-5]) for n in sorted(os.listdir(DATA)) if n.endswith(".json")]
            return self.answer(200, {"kind": "drive#fileList", "files": [
                {"kind": "drive#file", "id": sid, "name": book["name"], "mimeType": "application/vnd.google-apps.spreadsheet"}
                for book, sid in books if book["folder"] == folder]})
        match = re.fullmatch(r"/v4/spreadsheets/([^/:]+)(/values:batchGet|/values:batchUpdate)?", path)
        if not match or not os.path.exists(os.path.join(DATA, match.group(1) + ".json")):
            return self.answer(404, {"error": {"code": 404, "message": "not found"}})
        sid, call = match.groups()
        with LOCK:
            book = load(sid)
            if method == "GET" and call is None:
                return self.answer(200, {"spreadsheetId": sid, "properties": {"title": book["name"]}, "sheets": [
                    {"properties": {"sheetId": i, "index": i, "title": s["title"]}} for i, s in enumerate(book["sheets"])]})
            if method == "GET" and call == "/values:batchGet":
                ranges = [{"range": a1, "majorDimension": "ROWS", "values": sheet(book, a1)[0]["values"]} for a1 in query.get("ranges", [])]
                return self.answer(200, {"spreadsheetId": sid, "valueRanges": ranges})
            if method == "POST" and call == "/values:batchUpdate":
                cells = 0
                for data in json.loads(body)["data"]:
                    target, row, col = sheet(book, data["range"])
                    for r, values in enumerate(data["values"]):
                        while len(target["values"]) <= row + r:
                            target["values"].append([])
                        line = target["values"][row + r]
                        line.extend([""] * (col + len(values) - len(line)))
                        line[col:col + len(values)] = values
                        cells += len(values)
                with open(os.path.join(DATA, sid + ".json"), "w") as f:
                    json.dump(book, f, indent=1)
                return self.answer(200, {"spreadsheetId": sid, "totalUpdatedCells": cells})
        self.answer(404, {"error": {"code": 404, "message": "not found"}})

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2])), Handler).serve_forever()
