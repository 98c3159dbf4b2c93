# Stand-in for a network LED zone, used by the app's tests.
# PUT /climbs/<uuid> keeps the JSON body plus the Host header; GET /climbs/<uuid> reports it.
import json, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

kept = {}  # uuid -> {"red", "green", "blue", "pixels", "host"}


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def climb(self):
        return self.path[len('/climbs/'):] if self.path.startswith('/climbs/') else ''

    def do_PUT(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get('Content-Length') or 0)))
        except ValueError:
            return self.send(400, {'error': 'bad request'})
        if not self.climb() or not isinstance(body, dict):
            return self.send(400, {'error': 'bad request'})
        kept[self.climb()] = {**body, 'host': self.headers.get('Host')}
        self.send(200, {})

    def do_GET(self):
        if self.climb() in kept:
            return self.send(200, kept[self.climb()])
        self.send(404, {'error': 'not found'})


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 80), Handler)
    print('zone ready', flush=True)
    server.serve_forever()
