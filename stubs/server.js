#!/usr/bin/env node
// Stand-in for the app's backend (BuildConfig.SWIM_API_BASE_URL), which can't be had here: a small
// working replacement of the endpoints that network/HttpSwimApi.kt calls, kept in memory. Codes the
// service would e-mail (registration, password reset) are written to this server's log instead.
// The watch stand-in (watch.js) uses the /watch/v1 endpoints; an operator replies to feedback
// through /operator/v1.
// Usage: node stubs/server.js [port]   (default 18480, listens on 127.0.0.1)
'use strict';
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');

const legal = JSON.parse(fs.readFileSync(path.join(__dirname, 'legal.json'), 'utf8'));
const SESSION_MS = 30 * 24 * 3600 * 1000;
const CODE_MS = 10 * 60 * 1000;
const MAX_CODE_ATTEMPTS = 5;
const CODES_PER_HOUR = 3;

const users = new Map();          // lower-cased email -> user
const sessions = new Map();       // access token -> { userId, expiresAt }
const registrationCodes = new Map();
const resetCodes = new Map();
const challenges = new Map();     // challenge id -> { secret, state, userId }
const devices = new Map();        // device token -> userId
const sentCodes = new Map();      // "kind:email" -> send times

class ApiError extends Error {
  constructor(status, code, message) { super(message || code); this.status = status; this.code = code; }
}
const fail = (status, code, message) => { throw new ApiError(status, code, message); };
const token = () => crypto.randomBytes(32).toString('base64url');
const codePoints = (value) => [...String(value ?? '')].length;
const normalEmail = (email) => String(email ?? '').trim().toLowerCase();
const userById = (id) => [...users.values()].find((user) => user.id === id);

function checkPassword(password) {
  const length = codePoints(password);
  if (length < 6 || length > 128) fail(400, 'PASSWORD_POLICY');
}

function checkEmail(email) {
  if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(email)) fail(400, 'VALIDATION_ERROR');
}

// Issues an 8-digit code, at most three an hour per address, and "mails" it to the log.
function sendCode(kind, store, email) {
  const key = `${kind}:${email}`;
  const recent = (sentCodes.get(key) || []).filter((time) => time > Date.now() - 3600 * 1000);
  if (recent.length >= CODES_PER_HOUR) fail(429, 'RATE_LIMITED');
  sentCodes.set(key, [...recent, Date.now()]);
  const code = String(crypto.randomInt(0, 100000000)).padStart(8, '0');
  store.set(email, { code, expiresAt: Date.now() + CODE_MS, attempts: 0 });
  console.log(`[mail] ${kind} code for ${email}: ${code}`);
}

function useCode(store, email, code, errorCode) {
  const entry = store.get(email);
  if (!entry || entry.expiresAt < Date.now() || entry.attempts >= MAX_CODE_ATTEMPTS) fail(400, errorCode);
  if (entry.code !== String(code ?? '')) { entry.attempts += 1; fail(400, errorCode); }
  store.delete(email);
}

function startSession(user) {
  const accessToken = token();
  const expiresAt = Date.now() + SESSION_MS;
  sessions.set(accessToken, { userId: user.id, expiresAt });
  return { accessToken, expiresAt, user: { id: user.id, email: user.email } };
}

function endSessions(user) {
  for (const [key, session] of sessions) if (session.userId === user.id) sessions.delete(key);
}

function account(request) {
  const match = /^Bearer (.+)$/.exec(request.headers.authorization || '');
  const session = match && sessions.get(match[1]);
  const user = session && session.expiresAt > Date.now() && userById(session.userId);
  if (!user || user.state !== 'active') fail(401, 'UNAUTHENTICATED');
  return user;
}

function device(request) {
  const match = /^Bearer (.+)$/.exec(request.headers.authorization || '');
  const user = match && userById(devices.get(match[1]));
  if (!user) fail(401, 'UNAUTHENTICATED');
  return user;
}

const summary = (report) => report.workout;
const routes = [
  ['POST', /^\/v1\/auth\/register\/code$/, (req, body) => {
    const email = normalEmail(body.email);
    checkEmail(email);
    sendCode('registration', registrationCodes, email);
    return { sent: true };
  }],
  ['POST', /^\/v1\/auth\/register$/, (req, body) => {
    const email = normalEmail(body.email);
    checkEmail(email);
    if (body.code === undefined) fail(400, 'EMAIL_VERIFICATION_REQUIRED');
    checkPassword(body.password);
    const consent = body.legalConsent || {};
    const agreed = Object.values(legal).some((documents) =>
      consent.privacyVersion === documents.privacy.version && consent.termsVersion === documents.terms.version);
    if (!agreed) fail(400, 'LEGAL_CONSENT_REQUIRED');
    if (users.has(email)) fail(409, 'EMAIL_IN_USE');
    useCode(registrationCodes, email, body.code, 'INVALID_REGISTRATION_CODE');
    const user = {
      id: crypto.randomUUID(), email, password: body.password, state: 'active', consent,
      workouts: [], feedback: [], pairing: null,
    };
    users.set(email, user);
    return startSession(user);
  }],
  ['POST', /^\/v1\/auth\/login$/, (req, body) => {
    const user = users.get(normalEmail(body.email));
    if (!user || user.state !== 'active' || user.password !== body.password) fail(401, 'INVALID_CREDENTIALS');
    return startSession(user);
  }],
  ['POST', /^\/v1\/auth\/password\/reset\/request$/, (req, body) => {
    const email = normalEmail(body.email);
    checkEmail(email);
    // The answer is the same whether or not the address is registered.
    if (users.get(email)?.state === 'active') sendCode('password reset', resetCodes, email);
    return { sent: true };
  }],
  ['POST', /^\/v1\/auth\/password\/reset\/confirm$/, (req, body) => {
    const email = normalEmail(body.email);
    checkPassword(body.newPassword);
    useCode(resetCodes, email, body.code, 'INVALID_RESET_CODE');
    const user = users.get(email);
    user.password = body.newPassword;
    endSessions(user);
    return { reset: true };
  }],
  ['GET', /^\/v1\/auth\/capabilities$/, () => ({ passwordRecovery: true, passwordChange: true, accountDeletion: true })],
  ['POST', /^\/v1\/account\/password$/, (req, body) => {
    const user = account(req);
    if (user.password !== body.currentPassword) fail(400, 'PASSWORD_MISMATCH');
    checkPassword(body.newPassword);
    if (body.newPassword === body.currentPassword) fail(400, 'PASSWORD_UNCHANGED');
    user.password = body.newPassword;
    endSessions(user);
    return { changed: true };
  }],
  ['DELETE', /^\/v1\/account$/, (req, body) => {
    const user = account(req);
    if (user.password !== body.password) fail(400, 'PASSWORD_MISMATCH');
    if (body.confirmation !== 'DELETE') fail(400, 'INVALID_REQUEST');
    user.state = 'deletion_pending';
    endSessions(user);
    return { state: user.state };
  }],
  ['GET', /^\/v1\/legal$/, (req, body, match, query) => {
    const language = query.get('language') === 'en' ? 'en' : 'zh-CN';
    return { published: true, language, ...legal[language] };
  }],
  ['GET', /^\/v1\/support\/capabilities$/, () => ({ feedback: true })],
  ['POST', /^\/v1\/feedback$/, (req, body) => {
    const user = account(req);
    const message = String(body.message ?? '').trim();
    if (!body.id || codePoints(message) < 5 || codePoints(message) > 2000) fail(400, 'VALIDATION_ERROR');
    const existing = user.feedback.find((item) => item.id === body.id);
    if (existing) {
      if (existing.message !== message) fail(409, 'FEEDBACK_CONFLICT');
      return existing;
    }
    const receipt = { id: String(body.id), message, status: 'received', createdAt: Date.now(), appVersion: body.appVersion, response: null };
    user.feedback.push(receipt);
    return receipt;
  }],
  ['GET', /^\/v1\/feedback$/, (req) => ({ list: [...account(req).feedback].reverse() })],
  ['POST', /^\/v1\/auth\/pair\/generate$/, (req) => {
    const user = account(req);
    user.pairingCode = { code: String(crypto.randomInt(0, 1000000)).padStart(6, '0'), expiresAt: Date.now() + CODE_MS };
    return user.pairingCode;
  }],
  ['POST', /^\/v1\/auth\/pair\/qr\/challenges\/([^/]+)\/claim$/, (req, body, match) => {
    const user = account(req);
    const challenge = challenges.get(match[1]);
    if (!challenge || challenge.expiresAt < Date.now()) fail(404, 'NOT_FOUND', 'Pairing QR code has expired');
    if (challenge.secret !== body.pairingSecret) fail(400, 'INVALID_REQUEST');
    if (challenge.userId && challenge.userId !== user.id) fail(409, 'INVALID_REQUEST');
    challenge.userId = user.id;
    challenge.state = 'claimed';
    return { state: challenge.state };
  }],
  ['GET', /^\/v1\/watch\/pairing$/, (req) => account(req).pairing || { isPaired: false }],
  ['DELETE', /^\/v1\/watch\/pairing$/, (req) => {
    const user = account(req);
    user.pairing = null;
    for (const [key, owner] of devices) if (owner === user.id) devices.delete(key);
    return { isPaired: false };
  }],
  ['GET', /^\/v1\/workouts$/, (req, body, match, query) => {
    const workouts = account(req).workouts.map(summary).sort((a, b) => b.startDate - a.startDate);
    const page = Math.max(1, parseInt(query.get('page') || '1', 10));
    const pageSize = Math.min(100, Math.max(1, parseInt(query.get('pageSize') || '100', 10)));
    return { list: workouts.slice((page - 1) * pageSize, page * pageSize), meta: { total: workouts.length, page, pageSize } };
  }],
  ['GET', /^\/v1\/workouts\/([^/]+)\/report$/, (req, body, match) => {
    const report = account(req).workouts.find((item) => item.workout.id === decodeURIComponent(match[1]));
    if (!report) fail(404, 'NOT_FOUND', 'Workout not found');
    return report;
  }],
  // The watch stand-in's side: open a challenge, read its state, confirm it, upload workouts.
  ['POST', /^\/watch\/v1\/challenges$/, () => {
    const id = crypto.randomUUID();
    const secret = token().slice(0, 43);
    challenges.set(id, { secret, state: 'open', userId: null, expiresAt: Date.now() + CODE_MS });
    return { challengeId: id, qr: `swimai-pair-v1|${id}|${secret}` };
  }],
  ['GET', /^\/watch\/v1\/challenges\/([^/]+)$/, (req, body, match) => ({ state: challenges.get(match[1])?.state ?? 'unknown' })],
  ['POST', /^\/watch\/v1\/challenges\/([^/]+)\/confirm$/, (req, body, match) => {
    const challenge = challenges.get(match[1]);
    if (!challenge || challenge.state !== 'claimed') fail(409, 'INVALID_REQUEST');
    challenge.state = 'confirmed';
    const user = userById(challenge.userId);
    const now = Date.now();
    user.pairing = {
      isPaired: true, pairedAt: now, deviceName: String(body.deviceName || 'Apple Watch'),
      batteryPercent: Number(body.batteryPercent ?? 100), batteryUpdatedAt: now,
    };
    const deviceToken = token();
    devices.set(deviceToken, user.id);
    return { deviceToken };
  }],
  ['POST', /^\/watch\/v1\/workouts$/, (req, body) => {
    const user = device(req);
    for (const report of body.reports || []) {
      user.workouts = user.workouts.filter((item) => item.workout.id !== report.workout.id);
      user.workouts.push(report);
    }
    return { stored: user.workouts.length };
  }],
  ['POST', /^\/operator\/v1\/feedback\/([^/]+)\/reply$/, (req, body, match) => {
    const item = [...users.values()].flatMap((user) => user.feedback).find((entry) => entry.id === match[1]);
    if (!item) fail(404, 'NOT_FOUND');
    item.response = String(body.response);
    item.status = 'replied';
    return item;
  }],
];

function send(response, status, payload) {
  response.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  response.end(JSON.stringify(payload));
}

const server = http.createServer((request, response) => {
  let raw = '';
  request.on('data', (chunk) => { raw += chunk; });
  request.on('end', () => {
    const url = new URL(request.url, 'http://localhost');
    try {
      const body = raw ? JSON.parse(raw) : {};
      const route = routes.find(([method, pattern]) => method === request.method && pattern.test(url.pathname));
      if (!route) fail(404, 'NOT_FOUND', 'No such endpoint');
      const data = route[2](request, body, route[1].exec(url.pathname), url.searchParams);
      // Lists travel as the envelope's data array, with their paging beside it.
      if (data && data.list) send(response, 200, { success: true, data: data.list, ...(data.meta && { meta: data.meta }) });
      else send(response, 200, { success: true, data });
    } catch (error) {
      if (error instanceof SyntaxError) error = new ApiError(400, 'INVALID_REQUEST');
      if (!(error instanceof ApiError)) { console.error(error); error = new ApiError(500, 'INTERNAL_ERROR'); }
      send(response, error.status, { success: false, error: { code: error.code, message: error.message } });
    }
  });
});

const port = Number(process.argv[2] || process.env.PORT || 18480);
server.listen(port, '127.0.0.1', () => console.log(`[server] listening on http://127.0.0.1:${server.address().port}`));
