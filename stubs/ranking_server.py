"""Stand-in for the game's ranking server (the host of RankingApi), for runs on this machine only.

Python standard library only. Start it as `python3 stubs/ranking_server.py PORT` and give RankingApi
the base URL http://127.0.0.1:PORT/v2/rank. Scores are kept in memory, one per user in each
ranking (rk) and index (ri); each reply is {"code": 0, "msg": "success", "data": {...}} in the
shape of CommonResponseDataRank.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

boards = {}  # (rk, ri) -> {userId: score}


def entries(rk, ri):
    ordered = sorted(boards.get((rk, ri), {}).items(), key=lambda item: -item[1])
    return [{"userId": uid, "score": score, "rank": i + 1} for i, (uid, score) in enumerate(ordered)]


def entry(rk, ri, uid):
    return next((e for e in entries(rk, ri) if e["userId"] == uid), None)


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        raw = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def answer(self, data):
        if data is None:
            self.reply(200, {"code": 1, "msg": "no score", "data": None})
        else:
            self.reply(200, {"code": 0, "msg": "success", "data": data})

    def route(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        return url.path, query

    def do_POST(self):
        path, query = self.route()
        if path != "/v2/rank/score":
            return self.reply(404, {"code": 404, "msg": "not found", "data": None})
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        uid, rk, ri = int(query["userId"]), body["rankKey"], int(body["rankIndex"])
        boards.setdefault((rk, ri), {})[uid] = int(query["score"])
        self.answer(entry(rk, ri, uid))

    def do_GET(self):
        path, query = self.route()
        rk, ri = query.get("rk"), int(query.get("ri", 0))
        if path == "/v2/rank/ranking":
            self.answer(entry(rk, ri, int(query["uid"])))
        elif path == "/v2/rank/list":
            self.answer({"list": entries(rk, ri)})
        else:
            self.reply(404, {"code": 404, "msg": "not found", "data": None})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8072
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
