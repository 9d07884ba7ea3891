#!/usr/bin/env node
// Stand-in for the paired watch (a device): it opens a pairing challenge on the stub server and
// shows its QR text (also written to <tmp>/swimai-watch-qr.txt, where the scanner stand-in reads it),
// confirms the challenge once the app has claimed it, then uploads workout reports from a JSON file.
// Usage: node stubs/watch.js pair [--server URL] [--device NAME] [--battery N] [--upload FILE]
//        node stubs/watch.js upload FILE --token DEVICE_TOKEN [--server URL]
'use strict';
const fs = require('fs');
const os = require('os');
const path = require('path');

const args = process.argv.slice(2);
const option = (name, fallback) => { const at = args.indexOf(`--${name}`); return at >= 0 ? args[at + 1] : fallback; };
const server = option('server', 'http://127.0.0.1:18480');

async function call(method, route, body, token) {
  const response = await fetch(server + route, {
    method,
    headers: { 'Content-Type': 'application/json', ...(token && { Authorization: `Bearer ${token}` }) },
    body: body && JSON.stringify(body),
  });
  const json = await response.json();
  if (!json.success) throw new Error(`${route}: ${json.error.code}`);
  return json.data;
}

async function upload(file, token) {
  const reports = JSON.parse(fs.readFileSync(file, 'utf8')).reports;
  const { stored } = await call('POST', '/watch/v1/workouts', { reports }, token);
  console.log(`UPLOADED ${reports.length} (${stored} on the account)`);
}

async function pair() {
  const { challengeId, qr } = await call('POST', '/watch/v1/challenges');
  fs.writeFileSync(path.join(os.tmpdir(), 'swimai-watch-qr.txt'), qr);
  console.log(`QR: ${qr}`);
  for (let waited = 0; waited < 120000; waited += 300) {
    const { state } = await call('GET', `/watch/v1/challenges/${challengeId}`);
    if (state === 'claimed') {
      const { deviceToken } = await call('POST', `/watch/v1/challenges/${challengeId}/confirm`, {
        deviceName: option('device', 'Apple Watch Series 9'), batteryPercent: Number(option('battery', '82')),
      });
      console.log(`PAIRED: ${deviceToken}`);
      if (option('upload')) await upload(option('upload'), deviceToken);
      return;
    }
    await new Promise((resolve) => setTimeout(resolve, 300));
  }
  throw new Error('The QR code was not claimed in time');
}

(args[0] === 'upload' ? upload(args[1], option('token')) : pair()).catch((error) => {
  console.error(error.message);
  process.exit(1);
});
