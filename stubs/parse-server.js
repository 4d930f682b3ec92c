// Stand-in for the Parse server (the app's push backend), for local runs and tests.
// Plain Node, no packages. It answers the REST calls the Parse Android SDK 1.17.3 makes
// under /parse/: creating, updating and listing installations (classes/_Installation) and
// sending a push to channels (push). It keeps everything in memory, prints each push and
// lists the pushes received on GET /parse/pushes. Port: env PARSE_PORT (default 1337);
// the application id must match env PARSE_APP_ID (default "plain").
'use strict';
var http = require('http');
var crypto = require('crypto');

var PORT = Number(process.env.PARSE_PORT || 1337);
var APP_ID = process.env.PARSE_APP_ID || 'plain';
var PREFIX = '/parse/';
var installations = {}; // objectId -> installation fields
var pushes = [];

function fail(status, code, message) {
    return { status: status, body: { code: code, error: message } };
}

// Applies a field value from a request body: a plain value or an {__op: ...} operation.
function apply(obj, key, value) {
    var op = value && typeof value === 'object' && value.__op;
    var list = Array.isArray(obj[key]) ? obj[key].slice() : [];
    var has = function (a, x) {
        return a.some(function (y) { return JSON.stringify(y) === JSON.stringify(x); });
    };
    if (!op) obj[key] = value;
    else if (op === 'AddUnique') {
        value.objects.forEach(function (x) { if (!has(list, x)) list.push(x); });
        obj[key] = list;
    } else if (op === 'Remove') {
        obj[key] = list.filter(function (x) { return !has(value.objects, x); });
    } else throw fail(400, 111, 'unsupported operation ' + op);
}

function now() {
    return new Date().toISOString();
}

// Handles one REST call; path is relative to /parse/. Returns {status, body}.
function handle(method, path, body, headers) {
    var parts = path.split('/');
    if (parts[0] === 'pushes' && parts.length === 1 && method === 'GET') {
        return { status: 200, body: { results: pushes } };
    }
    if (parts[0] === 'push' && parts.length === 1 && method === 'POST') {
        var channels = body.channels || [];
        var push = {
            channels: channels, data: body.data || {}, receivedAt: now(),
            // The installations subscribed to one of the channels
            installations: Object.keys(installations).filter(function (id) {
                return (installations[id].channels || []).some(function (c) {
                    return channels.indexOf(c) >= 0;
                });
            })
        };
        pushes.push(push);
        console.log('push to channels ' + channels.join(', ') + ' (' + push.installations.length
                + ' installation(s)): ' + JSON.stringify(push.data));
        return { status: 200, body: { result: true } };
    }
    if (parts[0] !== 'classes' || parts[1] !== '_Installation' || parts.length > 3) {
        return fail(404, 119, 'unknown request ' + method + ' ' + PREFIX + path);
    }
    var id = parts[2];
    if (!id && method === 'GET') {
        return { status: 200, body: { results: Object.keys(installations).map(function (k) {
            return installations[k];
        }) } };
    }
    if (!id && method === 'POST') {
        var instId = body.installationId || headers['x-parse-installation-id'];
        var existing = Object.keys(installations).filter(function (k) {
            return installations[k].installationId === instId;
        })[0];
        if (existing) {
            handle('PUT', 'classes/_Installation/' + existing, body, headers);
            var old = installations[existing];
            return { status: 200, body: { objectId: existing, createdAt: old.createdAt,
                    updatedAt: old.updatedAt } };
        }
        var created = { objectId: crypto.randomBytes(5).toString('hex'), createdAt: now() };
        created.updatedAt = created.createdAt;
        Object.keys(body).forEach(function (k) { apply(created, k, body[k]); });
        if (instId) created.installationId = instId;
        installations[created.objectId] = created;
        return { status: 201, body: { objectId: created.objectId, createdAt: created.createdAt } };
    }
    var inst = installations[id];
    if (!inst) return fail(404, 101, 'object not found');
    if (method === 'PUT') {
        Object.keys(body).forEach(function (k) {
            if (['objectId', 'createdAt', 'updatedAt'].indexOf(k) < 0) apply(inst, k, body[k]);
        });
        inst.updatedAt = now();
        return { status: 200, body: { updatedAt: inst.updatedAt } };
    }
    return fail(404, 119, 'unknown request ' + method + ' ' + PREFIX + path);
}

http.createServer(function (req, res) {
    var chunks = [];
    req.on('data', function (c) { chunks.push(c); });
    req.on('end', function () {
        var result;
        try {
            var raw = Buffer.concat(chunks);
            var body = raw.length ? JSON.parse(raw.toString('utf8')) : {};
            // The SDK sends a GET with parameters as a POST carrying _method.
            var method = body._method || req.method;
            delete body._method;
            var path = req.url.split('?')[0];
            if (path.indexOf(PREFIX) !== 0) result = fail(404, 119, 'unknown request ' + path);
            else if (req.headers['x-parse-application-id'] !== APP_ID && path !== PREFIX + 'pushes') {
                result = fail(403, 0, 'unauthorized');
            } else result = handle(method, path.substring(PREFIX.length), body, req.headers);
        } catch (e) {
            result = e && e.status ? e : fail(400, 107, 'bad request: ' + e.message);
        }
        res.writeHead(result.status, { 'Content-Type': 'application/json; charset=utf-8' });
        res.end(JSON.stringify(result.body));
    });
}).listen(PORT, 'localhost', function () {
    console.log('Parse stand-in listening on http://localhost:' + PORT + PREFIX);
});
