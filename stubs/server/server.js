// A plain stand-in of the box services backend for local runs and tests, not the real backend.
// Usage: node server.js [port] [dataFile]. Answers from the data file (re-read on every request),
// keeps what the device sends in memory and shows it at GET /reports (DELETE /reports clears it).
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const port = Number(process.argv[2] || 8099);
const dataFile = path.resolve(process.argv[3] || path.join(__dirname, 'data.json'));

let reports;
function clearReports() {
  reports = {
    devices: [], push_tokens: [], lock_reports: [], failures: { push: [], install: [] },
    socket: { connections: [], events: [] },
  };
}
clearReports();

function readData() {
  return JSON.parse(fs.readFileSync(dataFile, 'utf8'));
}

function send(res, code, body, type) {
  res.writeHead(code, { 'Content-Type': type || 'application/json' });
  res.end(body === undefined ? '' : type ? body : JSON.stringify(body));
}
const ok = (res, data) => send(res, 200, { status: 'success', data });
const fail = (res, code, message) => send(res, code, { status: 'error', error: { code, message } });

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

async function readJson(req) {
  const text = (await readBody(req)).toString('utf8');
  return text ? JSON.parse(text) : null;
}

// GET answers taken straight from a key of the data file.
const fromData = {
  '/api/bootstrap': 'bootstrap', '/api/apps': 'apps',
  '/api/self-update': 'self_update', '/api/lock-status': 'lock_status',
};

// Bodies the device sends, kept under reports.
const recorders = {
  'PUT /api/lock-status': (b) => reports.lock_reports.push(b),
  'PUT /api/push-token': (b) => reports.push_tokens.push(b),
  'POST /api/failures/push': (b) => reports.failures.push.push(b),
  'POST /api/failures/install': (b) => reports.failures.install.push(b),
};

function known(value) {
  return value && value !== 'unknown';
}

function sendFile(res, data, name) {
  const dir = path.resolve(path.dirname(dataFile), data.files_dir || 'files');
  const file = path.resolve(dir, name);
  if (!file.startsWith(dir + path.sep) || !fs.existsSync(file) || !fs.statSync(file).isFile()) {
    return fail(res, 404, 'No such file');
  }
  const size = fs.statSync(file).size;
  res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive', 'Content-Length': size });
  fs.createReadStream(file).pipe(res);
}

function sendGarbage(res, chunks) {
  res.writeHead(200, { 'Content-Type': 'application/octet-stream', 'Content-Length': chunks * 65536 });
  let left = chunks;
  const next = () => {
    while (left > 0) {
      left--;
      if (!res.write(crypto.randomBytes(65536))) return res.once('drain', next);
    }
    res.end();
  };
  next();
}

async function handle(req, res) {
  const url = new URL(req.url, 'http://localhost');
  const route = url.pathname;
  const key = req.method + ' ' + route;

  if (key === 'GET /reports') return send(res, 200, reports);
  if (key === 'DELETE /reports') { clearReports(); return send(res, 200, reports); }
  if (key === 'GET /speedtest/garbage') {
    return sendGarbage(res, Math.max(0, parseInt(url.searchParams.get('ckSize'), 10) || 0));
  }
  if (key === 'POST /speedtest/empty') { await readBody(req); return send(res, 200, undefined, 'text/plain'); }
  if (key === 'GET /speedtest/empty') return send(res, 200, undefined, 'text/plain');

  if (key === 'GET /api/handshake') {
    const serial = req.headers['device-serial-number'];
    const mac = req.headers['device-mac-address'];
    if (!known(serial) || !known(mac)) return fail(res, 400, 'Missing device serial number or mac address');
    const device = { serial_number: serial, mac_address: mac, handshake_date: new Date().toISOString() };
    reports.devices.push(device);
    return ok(res, device);
  }
  if (recorders[key]) {
    let body;
    try { body = await readJson(req); } catch (e) { return fail(res, 400, 'Body is not JSON'); }
    recorders[key](body);
    return ok(res, body);
  }

  const data = readData();
  if (req.method === 'GET' && fromData[route]) {
    const value = data[fromData[route]];
    return value === undefined ? fail(res, 404, 'No ' + fromData[route]) : ok(res, value);
  }
  if (key === 'GET /api/v1/notifications') {
    if (data.notifications === undefined) {
      return send(res, 404, { data: null, error: { status: 'not_found', code: '404', title: 'No notifications' } });
    }
    return send(res, 200, { data: { notifications: data.notifications }, error: null });
  }
  if (req.method === 'GET' && route.startsWith('/files/')) {
    let name;
    try { name = decodeURIComponent(route.slice('/files/'.length)); } catch (e) { return fail(res, 400, 'Bad name'); }
    return sendFile(res, data, name);
  }
  return fail(res, 404, 'No route ' + key);
}

const server = http.createServer((req, res) => {
  res.on('finish', () => console.log(`${req.method} ${req.url} ${res.statusCode}`));
  handle(req, res).catch((e) => fail(res, 500, String(e.message || e)));
});

const io = new Server(server);
io.on('connection', (socket) => {
  const q = socket.handshake.query;
  reports.socket.connections.push({ serial_number: q.serial_number, mac_address: q.mac_address, token: q.token });
  console.log(`socket connect ${q.serial_number} ${q.mac_address}`);
  socket.onAny((event, ...args) => {
    args = args.filter((a) => typeof a !== 'function');
    reports.socket.events.push({ event, args });
    console.log(`socket event ${event}`);
  });
  socket.on('disconnect', (reason) => console.log(`socket disconnect ${q.serial_number} ${reason}`));
});

server.listen(port, '127.0.0.1', () => console.log(`stand-in backend listening on ${server.address().port}`));
