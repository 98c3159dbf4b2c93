# Stand-in for the app's central server, used by the app's tests.
# HTTPS on localhost:8443: sign-up, sign-in, table sync and board images.
# Users and walls live in memory; board data comes from board.json.
import json, os, re, secrets, ssl, subprocess, threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
TLS = os.path.join(HERE, 'tls')
with open(os.path.join(HERE, 'board.json')) as f:
    DATA = json.load(f)
USER_TABLES = ['users', 'walls', 'wall_expungements', 'draft_climbs', 'ascents', 'bids', 'tags', 'circuits']
WALL_KEYS = ['uuid', 'user_id', 'name', 'layout_id', 'product_size_id', 'hold_set_ids', 'serial_number']

users = {}         # user id -> row sent by sync
passwords = {}     # user id -> password
tokens = {}        # token -> user id
walls = {}         # uuid -> row
expungements = []  # rows
lock = threading.Lock()


def now():
    return datetime.now(timezone.utc).strftime('%Y-%m-%d %H:%M:%S.%f')


def ids(table):
    return {row['id'] for row in DATA[table]}


def add(errors, field, message):
    errors.setdefault(field, []).append({'message': message})


def login(user_id):
    token = secrets.token_hex(16)
    tokens[token] = user_id
    return 200, {'login': {'token': token, 'user_id': user_id}}


def find_user(name):
    return next((u['id'] for u in users.values() if u['username'].lower() == name.lower()), None)


def sign_in(body):
    name, password = str(body.get('username') or ''), str(body.get('password') or '')
    errors = {}
    if not name:
        add(errors, 'username', 'Username is required.')
    if not password:
        add(errors, 'password', 'Password is required.')
    if not errors:
        user_id = find_user(name)
        if user_id is None:
            add(errors, 'username', 'Unknown username.')
        elif passwords[user_id] != password:
            add(errors, 'password', 'Incorrect password.')
        else:
            return login(user_id)
    return 422, {'errors': errors}


def sign_up(body):
    name, password, email = (str(body.get(k) or '') for k in ('username', 'password', 'email_address'))
    errors = {}
    if not name:
        add(errors, 'username', 'Username is required.')
    else:
        if len(name) > 30:
            add(errors, 'username', 'Username too long. Maximum 30 characters.')
        if not re.fullmatch(r'[A-Za-z0-9_.]+', name):
            add(errors, 'username', 'Only letters, numbers, underscores, and periods.')
        if name.startswith('.'):
            add(errors, 'username', 'Username cannot start with period.')
        if name.endswith('.'):
            add(errors, 'username', 'Username cannot end with period.')
        if find_user(name) is not None:
            add(errors, 'username', 'Username is not available.')
    if not password:
        add(errors, 'password', 'Password is required.')
    elif len(password) < 6:
        add(errors, 'password', 'Create a password at least 6 characters long.')
    elif len(password) > 40:
        add(errors, 'password', 'Password too long. Maximum 40 characters.')
    if not email:
        add(errors, 'email_address', 'Email address is required.')
    else:
        if len(email) > 100:
            add(errors, 'email_address', 'Email address too long. Maximum 100 characters.')
        if not re.fullmatch(r'[^@\s]+@[^@\s]+\.[^@\s.]+', email):
            add(errors, 'email_address', 'Enter a valid email address.')
    if errors:
        return 422, {'errors': errors}
    user_id = len(users) + 1
    users[user_id] = {'id': user_id, 'username': name, 'auto_disconnect_interval': None, 'updated_at': now()}
    passwords[user_id] = password
    return login(user_id)


def wall_problem(wall, user_id):
    if not wall.get('uuid'):
        return 'Wall uuid is required.'
    if not wall.get('name'):
        return 'Wall name is required.'
    if user_id is None or wall.get('user_id') != user_id:
        return 'Wall does not belong to the signed-in user.'
    if wall.get('layout_id') not in ids('layouts'):
        return 'Unknown layout.'
    if wall.get('product_size_id') not in ids('product_sizes'):
        return 'Unknown product size.'


def put(changes, user_id):
    rejections = {'walls': [], 'wall_expungements': []}
    for wall in changes.get('walls') or []:
        problem = wall_problem(wall, user_id)
        if problem:
            rejections['walls'].append({'wall_uuid': wall.get('uuid'), 'message': problem})
        else:
            walls[wall['uuid']] = {**{k: wall.get(k) for k in WALL_KEYS}, 'updated_at': now()}
    for gone in changes.get('wall_expungements') or []:
        uuid = gone.get('wall_uuid')
        if uuid in walls and walls[uuid]['user_id'] == user_id:
            del walls[uuid]
            expungements.append({'wall_uuid': uuid, 'user_id': user_id, 'updated_at': now()})
        else:
            rejections['wall_expungements'].append({'wall_uuid': uuid, 'message': 'No such wall of the signed-in user.'})
    return rejections


def rows(table, user_id):
    if table in DATA:
        return DATA[table]
    if table == 'users':
        return [users[user_id]] if user_id in users else []
    if table == 'walls':
        return [w for w in walls.values() if w['user_id'] == user_id]
    if table == 'wall_expungements':
        return [e for e in expungements if e['user_id'] == user_id]
    return []  # draft_climbs, ascents, bids, tags, circuits: none kept


def sync(body, user_id):
    query = (body.get('GET') or {}).get('query') or {}
    tables = query.get('tables') or []
    if any(t in USER_TABLES for t in tables) and (user_id is None or user_id != query.get('user_id')):
        return 401, {'error': 'unauthorized'}
    rejections = put(body.get('PUT') or {}, user_id)
    stamp = now()
    syncs = query.get('syncs') or {}
    marks = {s['table_name']: s['last_synchronized_at'] for s in syncs.get('shared_syncs') or []}
    marks.update({s['table_name']: s['last_synchronized_at']
                  for s in syncs.get('user_syncs') or [] if s.get('user_id') == user_id})
    answer = {t: [r for r in rows(t, user_id) if r['updated_at'] > marks.get(t, '')] for t in tables}
    answer['shared_syncs'] = [{'table_name': t, 'last_synchronized_at': stamp} for t in tables if t in DATA]
    answer['user_syncs'] = [{'user_id': user_id, 'table_name': t, 'last_synchronized_at': stamp}
                            for t in tables if t in USER_TABLES]
    answer['rejections'] = rejections
    return 200, answer


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, kind='application/json'):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = urlsplit(self.path).path
        file = os.path.join(HERE, 'img', os.path.basename(path))
        if path.startswith('/img/') and os.path.isfile(file):
            with open(file, 'rb') as f:
                return self.send(200, f.read(), 'image/png')
        self.send(404, {'error': 'not found'})

    def do_POST(self):
        path = urlsplit(self.path).path
        try:
            body = json.loads(self.rfile.read(int(self.headers.get('Content-Length') or 0)) or b'{}')
        except ValueError:
            return self.send(400, {'error': 'bad request'})
        if not isinstance(body, dict):
            return self.send(400, {'error': 'bad request'})
        auth = self.headers.get('Authorization') or ''
        with lock:
            user_id = tokens.get(auth[7:]) if auth.startswith('Bearer ') else None
            if path == '/v1/logins':
                self.send(*sign_in(body))
            elif path == '/v1/users':
                self.send(*sign_up(body))
            elif path == '/v1/sync':
                self.send(*sync(body, user_id))
            else:
                self.send(404, {'error': 'not found'})


def make_cert():
    if os.path.exists(os.path.join(TLS, 'cert.pem')):
        return
    os.makedirs(TLS, exist_ok=True)
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650',
                    '-keyout', 'key.pem', '-out', 'cert.pem', '-subj', '/CN=localhost',
                    '-addext', 'subjectAltName=DNS:localhost,IP:127.0.0.1'], cwd=TLS, check=True)
    if os.path.exists(os.path.join(TLS, 'truststore.p12')):
        os.remove(os.path.join(TLS, 'truststore.p12'))
    subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'stub', '-file', 'cert.pem',
                    '-keystore', 'truststore.p12', '-storetype', 'PKCS12', '-storepass', 'changeit'],
                   cwd=TLS, check=True)


class Server(ThreadingHTTPServer):
    def finish_request(self, sock, address):  # TLS handshake in the connection's own thread
        with context.wrap_socket(sock, server_side=True) as tls:
            super().finish_request(tls, address)


if __name__ == '__main__':
    make_cert()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(TLS, 'cert.pem'), os.path.join(TLS, 'key.pem'))
    server = Server(('localhost', 8443), Handler)
    print('central server ready', flush=True)
    server.serve_forever()
