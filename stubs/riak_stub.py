#!/usr/bin/env python3
"""Stand-in for a Riak 1.4 server: its protocol buffers and HTTP interfaces.

It serves only the requests that the Java client riak-client 1.4.4 sends for
this project (bucket properties, fetch and store with siblings and links, HTTP
link walks), with all data held in memory and lost when the process ends.

    python3 stubs/riak_stub.py --pb-port 8087 --http-port 8098

Both listen on 127.0.0.1 only and serve each connection in its own thread.
"""
import argparse
import base64
import json
import random
import re
import socketserver
import string
import struct
import sys
import threading
import time
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

LOCK = threading.Lock()
BUCKETS = {}  # bucket -> {property name: value} set by clients
DATA = {}     # (bucket, key) -> {'seq': last write number, 'sibs': [content]}

# Bucket properties: (protobuf field, name, kind, default); kind i=int,
# b=bool, q=quorum (negative: one -2, quorum -3, all -4, default -5).
PROPS = [(1, 'n_val', 'i', 3), (2, 'allow_mult', 'b', False),
         (3, 'last_write_wins', 'b', False), (10, 'old_vclock', 'i', 86400),
         (11, 'young_vclock', 'i', 20), (12, 'big_vclock', 'i', 50),
         (13, 'small_vclock', 'i', 50), (14, 'pr', 'q', 0), (15, 'r', 'q', -3),
         (16, 'w', 'q', -3), (17, 'pw', 'q', 0), (18, 'dw', 'q', -3),
         (19, 'rw', 'q', -3), (20, 'basic_quorum', 'b', False),
         (21, 'notfound_ok', 'b', True)]
QUORA = {'one': -2, 'quorum': -3, 'all': -4, 'default': -5}
CHASH = ('riak_core_util', 'chash_std_keyfun')
LINKFUN = ('riak_kv_wm_link_walker', 'mapreduce_linkfun')


def props(bucket):
    p = {name: d for _, name, _, d in PROPS}
    p.update(BUCKETS.get(bucket, {}))
    return p


def set_prop(bucket, name, kind, v):
    if kind == 'q' and isinstance(v, str):
        v = QUORA[v]
    BUCKETS.setdefault(bucket, {})[name] = bool(v) if kind == 'b' else int(v)


def rand(n):
    return ''.join(random.choice(string.ascii_letters + string.digits) for _ in range(n))


def content(value, ctype=None, charset=None):
    return {'value': value, 'ctype': ctype or 'application/octet-stream',
            'charset': charset, 'links': [], 'meta': [], 'idx': [],
            'vtag': rand(22), 'mod': time.time()}


# Vector clocks are opaque to the client: ours is the number of the last
# write the holder saw.  A write covers the siblings written up to it.
def vclock(rec):
    return b'vc-%d' % rec['seq']


def seen(vc):
    m = re.fullmatch(rb'vc-(\d+)', vc or b'')
    return int(m.group(1)) if m else 0


def put(bucket, key, vc, c):
    rec = DATA.setdefault((bucket, key), {'seq': 0, 'sibs': []})
    rec['seq'] += 1
    c['seq'] = rec['seq']
    p = props(bucket)
    if p['allow_mult'] and not p['last_write_wins']:
        rec['sibs'] = [s for s in rec['sibs'] if s['seq'] > seen(vc)] + [c]
    else:
        rec['sibs'] = [c]
    return rec


# ---- protocol buffers ------------------------------------------------------

def varint(n):
    out = bytearray()
    while True:
        b, n = n & 0x7f, n >> 7
        out.append(b | (0x80 if n else 0))
        if not n:
            return bytes(out)


def enc(fields):
    out = b''
    for num, v in fields:
        if v is None:
            continue
        if isinstance(v, (bytes, str)):
            v = v.encode() if isinstance(v, str) else v
            out += varint(num << 3 | 2) + varint(len(v)) + v
        else:  # bool or uint32
            out += varint(num << 3) + varint(int(v) & 0xffffffff)
    return out


def dec(buf):
    f, i = {}, 0
    while i < len(buf):
        key, i = rvarint(buf, i)
        wt = key & 7
        if wt == 0:
            v, i = rvarint(buf, i)
        elif wt == 2:
            n, i = rvarint(buf, i)
            v, i = buf[i:i + n], i + n
        elif wt in (1, 5):
            n = 8 if wt == 1 else 4
            v, i = buf[i:i + n], i + n
        else:
            raise ValueError('bad wire type')
        f.setdefault(key >> 3, []).append(v)
    return f


def rvarint(buf, i):
    n = shift = 0
    while True:
        b = buf[i]
        i += 1
        n |= (b & 0x7f) << shift
        shift += 7
        if b < 0x80:
            return n, i


def one(f, num, default=None):
    return f[num][-1] if num in f else default


def text(b):
    return None if b is None else b.decode('utf-8', 'replace')


def pb_in(buf):
    f = dec(buf)
    c = content(one(f, 1, b''), text(one(f, 2)), text(one(f, 3)))
    for raw in f.get(6, []):
        lf = dec(raw)
        c['links'].append(tuple(text(one(lf, n, b'')) for n in (1, 2, 3)))
    for num, name in ((9, 'meta'), (10, 'idx')):
        for raw in f.get(num, []):
            pf = dec(raw)
            c[name].append((text(one(pf, 1, b'')), text(one(pf, 2, b''))))
    return c


def pb_out(c, head=False):
    return enc([(1, b'' if head else c['value']), (2, c['ctype']),
                (3, c['charset']), (5, c['vtag'])]
               + [(6, enc([(1, b), (2, k), (3, t)])) for b, k, t in c['links']]
               + [(7, int(c['mod'])), (8, int(c['mod'] * 1e6) % 1000000)]
               + [(9, enc(p)) for p in [[(1, k), (2, v)] for k, v in c['meta']]]
               + [(10, enc(p)) for p in [[(1, k), (2, v)] for k, v in c['idx']]])


def pb_props(bucket):
    p = props(bucket)
    return enc([(num, p[name]) for num, name, _, _ in PROPS]
               + [(5, False), (7, False), (8, enc(list(enumerate(CHASH, 1)))),
                  (9, enc(list(enumerate(LINKFUN, 1))))])


def pb_request(conn, code, m):
    """Answer one request: returns (response code, encoded message)."""
    if code == 1:                                   # RpbPingReq
        return 2, b''
    if code == 3:                                   # RpbGetClientIdReq
        return 4, enc([(1, conn.client_id)])
    if code == 5:                                   # RpbSetClientIdReq
        conn.client_id = one(m, 1, b'')
        return 6, b''
    if code == 7:                                   # RpbGetServerInfoReq
        return 8, enc([(1, 'riak@127.0.0.1'), (2, '1.4.2')])
    with LOCK:
        if code == 9:                               # RpbGetReq
            rec = DATA.get((text(one(m, 1)), text(one(m, 2))))
            if not rec:
                return 10, b''
            head = one(m, 8, 0)
            return 10, enc([(1, pb_out(c, head)) for c in rec['sibs']]
                           + [(2, vclock(rec))])
        if code == 11:                              # RpbPutReq
            key = text(one(m, 2))
            new = not key                           # the server picks a key
            key = rand(22) if new else key
            rec = put(text(one(m, 1)), key, one(m, 3), pb_in(one(m, 4)))
            out = []
            if one(m, 7) or one(m, 11):             # return_body / head
                out = [(1, pb_out(c, not one(m, 7))) for c in rec['sibs']]
                out.append((2, vclock(rec)))
            if new:
                out.append((3, key))
            return 12, enc(out)
        if code == 19:                              # RpbGetBucketReq
            return 20, enc([(1, pb_props(text(one(m, 1))))])
        if code == 21:                              # RpbSetBucketReq
            bucket, pm = text(one(m, 1)), dec(one(m, 2, b''))
            for num, name, kind, _ in PROPS:
                if num in pm:
                    v = pm[num][-1]
                    set_prop(bucket, name, kind, v - (1 << 32) if v >= 1 << 31 else v)
            return 22, b''
    return 0, enc([(1, 'Unknown message code: %d' % code), (2, 1)])


class PBHandler(socketserver.StreamRequestHandler):
    def handle(self):
        self.client_id = rand(4).encode()
        while True:
            head = self.rfile.read(4)
            if len(head) < 4:
                return
            body = self.rfile.read(struct.unpack('>I', head)[0])
            if not body:
                return
            try:
                code, out = pb_request(self, body[0], dec(body[1:]))
            except Exception as e:  # a malformed request: answer, keep serving
                code, out = 0, enc([(1, 'error: %r' % e), (2, 0)])
            self.wfile.write(struct.pack('>IB', len(out) + 1, code) + out)
            self.wfile.flush()


class Quiet:
    def handle_error(self, request, address):  # a client hanging up is no error
        if not isinstance(sys.exc_info()[1], ConnectionError):
            super().handle_error(request, address)


class PBServer(Quiet, socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


class HTTPServer(Quiet, ThreadingHTTPServer):
    pass


# ---- HTTP ------------------------------------------------------------------

def url(bucket, key=None):
    return '/riak/' + quote(bucket, '') + ('' if key is None else '/' + quote(key, ''))


def obj_headers(bucket, c):
    links = ['<%s>; riaktag="%s"' % (url(b, k), t) for b, k, t in c['links']]
    h = [('Content-Type', c['ctype'] + ('; charset=' + c['charset'] if c['charset'] else '')),
         ('Link', ', '.join(links + ['<%s>; rel="up"' % url(bucket)])),
         ('Etag', c['vtag']), ('Last-Modified', formatdate(c['mod'], usegmt=True))]
    h += [('X-Riak-Meta-' + k, v) for k, v in c['meta']]
    idx = {}
    for k, v in c['idx']:
        idx.setdefault(k, []).append(v)
    return h + [('X-Riak-Index-' + k, ', '.join(v)) for k, v in idx.items()]


def multipart(parts):
    """parts: [(headers, body)] -> (boundary, multipart/mixed body)."""
    bd, out = rand(28), b''
    for headers, body in parts:
        hs = ''.join('%s: %s\r\n' % h for h in headers)
        out += ('\r\n--%s\r\n%s\r\n' % (bd, hs)).encode() + body
    return bd, out + ('\r\n--%s--\r\n' % bd).encode()


def parse_links(value):
    links = []
    for target, tag in re.findall(r'<([^>]*)>\s*;\s*riaktag="([^"]*)"', value):
        parts = target.rstrip('/').split('/')
        if len(parts) >= 2:
            links.append((unquote(parts[-2]), unquote(parts[-1]), tag))
    return links


class HTTPHandler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, *args):
        pass

    def send(self, status, body=b'', ctype=None, headers=()):
        self.send_response(status)
        if ctype:
            self.send_header('Content-Type', ctype)
        for h in headers:
            self.send_header(*h)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.route()

    def do_PUT(self):
        self.route()

    def do_POST(self):
        self.route()

    def route(self):
        u = urlsplit(self.path)
        raw = u.path.split('/')[1:]
        if raw and raw[-1] == '':
            raw.pop()
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if len(raw) < 2 or raw[0] != 'riak':
            return self.send(404, b'not found\n', 'text/plain')
        bucket, key = unquote(raw[1]), unquote(raw[2]) if len(raw) > 2 else None
        q = parse_qs(u.query)
        with LOCK:
            if key is None and self.command == 'GET':
                return self.send(200, json.dumps({'props': self.json_props(bucket)}).encode(),
                                 'application/json')
            if key is None and self.command == 'PUT':
                try:
                    p = json.loads(body)['props']
                    kinds = {name: kind for _, name, kind, _ in PROPS}
                    for name, v in p.items():
                        if name in kinds:
                            set_prop(bucket, name, kinds[name], v)
                except (ValueError, KeyError, TypeError, AttributeError):
                    return self.send(400, b'bad bucket properties\n', 'text/plain')
                return self.send(204)
            if self.command in ('PUT', 'POST') and len(raw) <= 3:
                return self.store(bucket, key, body, q)
            if self.command == 'GET' and len(raw) == 3:
                rec = DATA.get((bucket, key))
                return self.send_obj(bucket, rec) if rec else self.send(404, b'not found\n', 'text/plain')
            if self.command == 'GET':
                return self.walk(bucket, key, raw[3:])
        return self.send(400, b'unsupported request\n', 'text/plain')

    def json_props(self, bucket):
        p = props(bucket)
        out = {name: ({-2: 'one', -3: 'quorum', -4: 'all', -5: 'default'}.get(p[name], p[name])
                      if kind == 'q' else p[name]) for _, name, kind, _ in PROPS}
        out.update(name=bucket, precommit=[], postcommit=[],
                   chash_keyfun=dict(zip(('mod', 'fun'), CHASH)),
                   linkfun=dict(zip(('mod', 'fun'), LINKFUN)))
        return out

    def store(self, bucket, key, body, q):
        ctype, _, rest = self.headers.get('Content-Type', '').partition(';')
        cs = re.search(r'charset\s*=\s*"?([^";\s]+)', rest)
        c = content(body, ctype.strip() or None, cs.group(1) if cs else None)
        c['links'] = parse_links(', '.join(self.headers.get_all('Link') or []))
        for h, v in self.headers.items():
            if h.lower().startswith('x-riak-meta-'):
                c['meta'].append((h[12:], v))
            elif h.lower().startswith('x-riak-index-'):
                c['idx'] += [(h[13:].lower(), x.strip()) for x in v.split(',')]
        try:
            vc = base64.b64decode(self.headers.get('X-Riak-Vclock') or '')
        except ValueError:
            vc = b''
        new = key is None
        key = rand(22) if new else key
        rec = put(bucket, key, vc, c)
        loc = [('Location', url(bucket, key))] if new else []
        if q.get('returnbody', [''])[0] == 'true':
            return self.send_obj(bucket, rec, 201 if new else 200, loc)
        return self.send(201 if new else 204, headers=loc)

    def send_obj(self, bucket, rec, status=200, extra=()):
        vc = [('X-Riak-Vclock', base64.b64encode(vclock(rec)).decode())]
        if len(rec['sibs']) == 1:
            c = rec['sibs'][0]
            hs = obj_headers(bucket, c)
            return self.send(status, c['value'], hs[0][1], vc + hs[1:] + list(extra))
        bd, body = multipart([(obj_headers(bucket, c), c['value']) for c in rec['sibs']])
        self.send(300, body, 'multipart/mixed; boundary=' + bd, vc + list(extra))

    def walk(self, bucket, key, specs):
        steps = [[unquote(x) for x in s.split(',')] for s in specs]
        if any(len(s) != 3 for s in steps):
            return self.send(400, b'bad link walk spec\n', 'text/plain')
        if (bucket, key) not in DATA:
            return self.send(404, b'not found\n', 'text/plain')
        current, kept = [(bucket, key)], []
        for i, (sb, st, keep) in enumerate(steps):
            found = []
            for ref in current:
                for c in DATA[ref]['sibs']:
                    for lb, lk, lt in c['links']:
                        if (sb in ('_', lb) and st in ('_', lt) and (lb, lk) in DATA
                                and (lb, lk) not in found):
                            found.append((lb, lk))
            current = found
            if keep == '1' or (keep == '_' and i == len(steps) - 1):
                kept.append(found)
        outer = []
        for refs in kept:
            parts = [([('X-Riak-Vclock', base64.b64encode(vclock(DATA[r])).decode()),
                       ('Location', url(*r))] + obj_headers(r[0], c), c['value'])
                     for r in refs for c in DATA[r]['sibs']]
            bd, inner = multipart(parts)
            outer.append(([('Content-Type', 'multipart/mixed; boundary=' + bd)], inner))
        bd, body = multipart(outer)
        self.send(200, body, 'multipart/mixed; boundary=' + bd)


def main():
    ap = argparse.ArgumentParser(description='In-memory stand-in for a Riak 1.4 server.')
    ap.add_argument('--pb-port', type=int, required=True)
    ap.add_argument('--http-port', type=int, required=True)
    args = ap.parse_args()
    pb = PBServer(('127.0.0.1', args.pb_port), PBHandler)
    http = HTTPServer(('127.0.0.1', args.http_port), HTTPHandler)
    threading.Thread(target=pb.serve_forever, daemon=True).start()
    http.serve_forever()


if __name__ == '__main__':
    main()
