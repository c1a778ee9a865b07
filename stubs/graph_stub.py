"""Stand-in for the Facebook Graph API, serving only the requests that
dna.social.network.facebook.FacebookProvider sends (FQL via /fql, /me/subscribers,
/<uid>/subscribers and the fb_exchange_token exchange at /oauth/access_token),
answering from a JSON data file of users keyed by access token. Plain HTTP on 127.0.0.1.

Usage: python3 graph_stub.py --port 8099 --data graph_data.json --app-id ID --app-secret SECRET
"""
import argparse
import json
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

ME = r"me\(\s*\)"
ID = r"(me\(\s*\)|\d+)"
USER_COLS = ["uid", "name", "locale", "email", "pic", "sex", "friend_count"]
Q_PERMS = re.compile(r"select\s+(\w+(?:\s*,\s*\w+)*)\s+from\s+permissions\s+where\s+uid\s*=\s*" + ME, re.I)
Q_LIKES = re.compile(r"select\s+object_id\s+from\s+like\s+where\s+user_id\s*=\s*" + ME
                     + r"(?:\s+limit\s+(\d+))?", re.I)
Q_USER = re.compile(r"select\s+(\w+(?:\s*,\s*\w+)*)\s+from\s+user\s+where\s+uid\s*(?:=\s*" + ID
                    + r"|in\s*\(\s*select\s+uid2\s+from\s+friend\s+where\s+uid1\s*=\s*" + ME + r"\s*\))", re.I)
Q_STREAM = re.compile(r"select\s+post_id\s*,\s*message\s*,\s*likes\.count\s*,\s*comments\.count\s*,"
                      r"\s*comments\.comment_list\s+from\s+stream\s+where\s+source_id\s*=\s*" + ID
                      + r"\s+and\s+actor_id\s*=\s*" + ID + r"\s+and\s+created_time\s*>\s*(\d+)"
                      r"(?:\s+limit\s+(\d+))?", re.I)
GRAPH_FIELDS = ["id", "name", "locale", "gender", "email", "picture"]


class GraphError(Exception):
    def __init__(self, message, code, etype="OAuthException", subcode=None):
        err = {"message": message, "type": etype, "code": code}
        if subcode is not None:
            err["error_subcode"] = subcode
        super().__init__(message)
        self.body = {"error": err}


class Graph:
    def __init__(self, data, app_id, app_secret):
        self.users = data["users"]
        self.tokens = dict(data["tokens"])
        self.app_id, self.app_secret = app_id, app_secret
        self.lock = threading.Lock()

    def user_for(self, token):
        if not token:
            raise GraphError("An access token is required to request this resource.", 104)
        with self.lock:
            entry = self.tokens.get(token)
        if entry is None or entry["uid"] not in self.users:
            raise GraphError("Invalid OAuth access token.", 190)
        if entry.get("expired"):
            raise GraphError("Error validating access token: Session has expired.", 190, subcode=463)
        return entry["uid"]

    def resolve(self, ident, me):
        return me if ident.lower().startswith("me") else ident

    def fql_user_row(self, uid, cols):
        u = self.users[uid]
        row = dict(u, uid=int(uid), friend_count=len(u["friends"]))
        return {c: row[c] for c in cols}

    def fql(self, me, q):
        q = q.strip().rstrip(";").strip()
        m = Q_PERMS.fullmatch(q)
        if m:
            granted = self.users[me]["permissions"]
            return [{p: 1 if granted.get(p) else 0 for p in re.split(r"\s*,\s*", m.group(1))}]
        m = Q_LIKES.fullmatch(q)
        if m:
            likes = self.users[me]["likes"]
            return [{"object_id": o} for o in likes[:int(m.group(1) or len(likes))]]
        m = Q_USER.fullmatch(q)
        if m:
            cols = [c.lower() for c in re.split(r"\s*,\s*", m.group(1))]
            bad = [c for c in cols if c not in USER_COLS]
            if bad:
                raise GraphError("(#602) %s is not a member of the user table." % bad[0], 602)
            if m.group(2) is None:
                uids = self.users[me]["friends"]
            else:
                uids = [self.resolve(m.group(2), me)]
            return [self.fql_user_row(u, cols) for u in uids if u in self.users]
        m = Q_STREAM.fullmatch(q)
        if m:
            src, actor = self.resolve(m.group(1), me), self.resolve(m.group(2), me)
            if src != actor or src not in self.users:
                return []
            cutoff, now = int(m.group(3)), int(time.time())
            rows = []
            for p in self.users[src]["posts"]:
                created = now - int(p["days_ago"]) * 86400
                if created > cutoff:
                    clist = [{"fromid": int(c["fromid"]), "likes": c["likes"], "text": c["text"]}
                             for c in p["comments"]]
                    rows.append((created, {"post_id": p["post_id"], "message": p["message"],
                                           "likes": {"count": p["likes"]},
                                           "comments": {"count": len(clist), "comment_list": clist}}))
            rows.sort(key=lambda r: -r[0])
            limit = int(m.group(4)) if m.group(4) else len(rows)
            return [r for _, r in rows[:limit]]
        raise GraphError("(#601) Parser error: unexpected query: " + q[:80], 601)

    def subscribers(self, uid, fields):
        fields = [f.strip() for f in (fields or "id,name").split(",") if f.strip()]
        for f in fields:
            if f not in GRAPH_FIELDS:
                raise GraphError("(#100) Tried accessing nonexisting field (%s) on node type (User)" % f,
                                 100)
        out = []
        for s in self.users[uid]["subscribers"]:
            u = self.users.get(s)
            if u is None:
                continue
            row = {"id": s, "name": u["name"], "locale": u["locale"], "gender": u["sex"],
                   "email": u["email"], "picture": {"data": {"url": u["pic"], "is_silhouette": False}}}
            out.append({f: row[f] for f in fields})
        return out

    def exchange(self, qs):
        if qs.get("client_id") != self.app_id:
            raise GraphError("Error validating application. Invalid application ID.", 101)
        if qs.get("client_secret") != self.app_secret:
            raise GraphError("Error validating client secret.", 101)
        if qs.get("grant_type") != "fb_exchange_token":
            raise GraphError("Unsupported grant_type: " + str(qs.get("grant_type")), 100)
        uid = self.user_for(qs.get("fb_exchange_token"))
        new = "TOKEN_LONG_" + secrets.token_hex(16)
        with self.lock:
            self.tokens[new] = {"uid": uid, "expired": False}
        return "access_token=%s&expires=5183999" % new

    def handle(self, path, qs):
        """Returns (content_type, body) or raises GraphError."""
        if path == "/oauth/access_token":
            return "text/plain", self.exchange(qs)
        if path == "/fql":
            me = self.user_for(qs.get("access_token"))
            return "application/json", {"data": self.fql(me, qs.get("q", ""))}
        m = re.fullmatch(r"/(me|\d+)/subscribers/?", path)
        if m:
            me = self.user_for(qs.get("access_token"))
            uid = me if m.group(1) == "me" else m.group(1)
            if uid not in self.users:
                raise GraphError("(#803) Some of the aliases you requested do not exist: " + uid, 803)
            return "application/json", {"data": self.subscribers(uid, qs.get("fields"))}
        raise GraphError("Unknown path components: " + path, 2500)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    graph = None

    def do_GET(self):
        url = urlsplit(self.path)
        qs = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        try:
            status, (ctype, body) = 200, self.graph.handle(url.path, qs)
        except GraphError as e:
            status, ctype, body = 400, "application/json", e.body
        data = (body if isinstance(body, str) else json.dumps(body)).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype + "; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    ap = argparse.ArgumentParser(description="Facebook Graph API stand-in for FacebookProvider")
    ap.add_argument("--port", type=int, required=True)
    ap.add_argument("--data", required=True)
    ap.add_argument("--app-id", required=True)
    ap.add_argument("--app-secret", required=True)
    args = ap.parse_args()
    with open(args.data, encoding="utf-8") as f:
        Handler.graph = Graph(json.load(f), args.app_id, args.app_secret)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("graph stub listening on http://127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
