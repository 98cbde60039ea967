// A plain stand-in of a Pushy Enterprise API endpoint for local runs and tests, not Pushy's server.
// Usage: node server.js [port] [dir]. Makes a self-signed certificate for localhost in dir
// (cert.pem, key.pem; openssl) and serves HTTPS on port. POST /register gives a new device a token
// and auth key; the registrations are kept and shown at GET /devices.
// The device side points at it with Pushy.setEnterpriseConfig("https://localhost:<port>", ...)
// and must trust dir/cert.pem.
'use strict';
const https = require('https');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { execFileSync } = require('child_process');

const port = Number(process.argv[2] || 8443);
const dir = path.resolve(process.argv[3] || path.join(__dirname, 'tls'));
const cert = path.join(dir, 'cert.pem');
const key = path.join(dir, 'key.pem');

fs.mkdirSync(dir, { recursive: true });
if (!fs.existsSync(cert) || !fs.existsSync(key)) {
  execFileSync('openssl', ['req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '30',
    '-subj', '/CN=localhost', '-addext', 'subjectAltName=DNS:localhost',
    '-keyout', key, '-out', cert], { stdio: 'ignore' });
}

const devices = [];

function send(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

const server = https.createServer({ cert: fs.readFileSync(cert), key: fs.readFileSync(key) }, (req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    res.on('finish', () => console.log(`${req.method} ${req.url} ${res.statusCode}`));
    if (req.method === 'GET' && req.url === '/devices') return send(res, 200, devices);
    if (req.method !== 'POST' || req.url !== '/register') return send(res, 404, { error: 'No route' });
    let body;
    try { body = JSON.parse(Buffer.concat(chunks).toString('utf8')); } catch (e) { return send(res, 400, { error: 'Body is not JSON' }); }
    if (!body || !(body.app || body.appId)) return send(res, 400, { error: 'Missing app' });
    const device = {
      token: crypto.randomBytes(11).toString('hex'),
      auth: crypto.randomBytes(32).toString('hex'),
      app: body.app || body.appId,
      android_id: body.androidId,
    };
    devices.push(device);
    return send(res, 200, { token: device.token, auth: device.auth });
  });
});

server.listen(port, () => console.log(`pushy stand-in on https://localhost:${port}`));
