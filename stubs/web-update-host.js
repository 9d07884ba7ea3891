#!/usr/bin/env node
// Stand-in for the web-page update host (BuildConfig.SWIM_WEB_UPDATE_MANIFEST_URL): serves the files
// of one folder (a signed manifest.json and its bundle zip) over HTTPS, as WebBundleUpdater refuses
// plain HTTP. A self-signed certificate for 127.0.0.1 / localhost is made at start with openssl and
// written to <tmp>/swimai-web-update-cert.pem for the client to trust.
// Usage: node stubs/web-update-host.js FOLDER [port]   (default 18443)
'use strict';
const https = require('https');
const fs = require('fs');
const os = require('os');
const path = require('path');
const { execFileSync } = require('child_process');

const folder = path.resolve(process.argv[2] || '.');
const port = Number(process.argv[3] || 18443);
const keyFile = path.join(os.tmpdir(), 'swimai-web-update-key.pem');
const certFile = path.join(os.tmpdir(), 'swimai-web-update-cert.pem');
execFileSync('openssl', ['req', '-x509', '-newkey', 'ec', '-pkeyopt', 'ec_paramgen_curve:prime256v1', '-nodes',
  '-keyout', keyFile, '-out', certFile, '-days', '2', '-subj', '/CN=localhost',
  '-addext', 'subjectAltName=IP:127.0.0.1,DNS:localhost'], { stdio: 'ignore' });

const types = { '.json': 'application/json', '.zip': 'application/zip' };
const server = https.createServer({ key: fs.readFileSync(keyFile), cert: fs.readFileSync(certFile) }, (request, response) => {
  const file = path.join(folder, path.normalize(decodeURIComponent(new URL(request.url, 'https://localhost').pathname)));
  if (!file.startsWith(folder + path.sep) || !fs.existsSync(file) || !fs.statSync(file).isFile()) {
    response.writeHead(404);
    response.end();
    return;
  }
  const data = fs.readFileSync(file);
  response.writeHead(200, { 'Content-Type': types[path.extname(file)] || 'application/octet-stream', 'Content-Length': data.length });
  response.end(data);
});
server.listen(port, '127.0.0.1', () => console.log(`[web-update-host] serving ${folder} on https://127.0.0.1:${server.address().port}`));
