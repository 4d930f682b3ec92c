// Stand-in for the Parse server (the app's push backend), for local runs and tests.
// Plain Node, no packages. It answers the REST calls the Parse Android SDK 1.17.3 makes
// under /parse/: creating, updating and reading installations (classes/_Installation),
// batch, and sending a push (push). It keeps everything in memory, prints each push and
// lists the pushes received on GET /parse/pushes. Port: env PARSE_PORT (default 1337);
// the application id must match env PARSE_APP_ID (default "plain").
'use strict';
var http = require('http');
var zlib = require('zlib');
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
    else if (op === 'Delete') delete obj[key];
    else if (op === 'Increment') obj[key] = (obj[key] || 0) + value.amount;
    else if (op === 'Add') obj[key] = list.concat(value.objects);
    else if (op === 'AddUnique') {
        value.objects.forEach(function (x) { if (!has(list, x)) list.push(x); });
        obj[key] = list;
    } else if (op === 'Remove') {
        obj[key] = list.filter(function (x) { return !has(value.objects, x); });
    } else throw fail(400, 111, 'unsupported operation ' + op);
}

// Whether an installation matches a query's where clause (equality, $in, $nin, $ne, $exists, $all).
function matches(inst, where) {
    return Object.keys(where || {}).every(function (key) {
        var cond = where[key], v = inst[key];
        var vals = Array.isArray(v) ? v : (v === undefined ? [] : [v]);
        var eq = function (x) { return vals.indexOf(x) >= 0; };
        if (!cond || typeof cond !== 'object') return eq(cond);
        return Object.keys(cond).every(function (op) {
            var c = cond[op];
            if (op === '$in') return c.some(eq);
            if (op === '$nin') return !c.some(eq);
            if (op === '$ne') return !eq(c);
            if (op === '$exists') return (v !== undefined) === c;
            if (op === '$all') return c.every(eq);
            return false;
        });
    });
}

function now() {
    return new Date().toISOString();
}

// Handles one REST call; path is relative to /parse/. Returns {status, body}.
function handle(method, path, body, headers) {
    var parts = path.split('/');
    if (parts[0] === 'batch' && method === 'POST') {
        return { status: 200, body: (body.requests || []).map(function (r) {
            var sub = r.path.indexOf(PREFIX) === 0 ? r.path.substring(PREFIX.length) : r.path;
            var res = handle(r.method, sub, r.body || {}, headers);
            return res.status < 400 ? { success: res.body } : { error: res.body };
        }) };
    }
    if (parts[0] === 'pushes' && parts.length === 1 && method === 'GET') {
        return { status: 200, body: { results: pushes } };
    }
    if (parts[0] === 'push' && parts.length === 1 && method === 'POST') {
        var where = body.where || (body.channels ? { channels: { $in: body.channels } } : {});
        var push = {
            channels: body.channels || null, where: body.where || null, data: body.data || {},
            receivedAt: now(),
            installations: Object.keys(installations).filter(function (id) {
                return matches(installations[id], where);
            })
        };
        pushes.push(push);
        console.log('push to ' + (push.channels ? 'channels ' + push.channels.join(', ')
                : 'where ' + JSON.stringify(push.where)) + ' (' + push.installations.length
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
    if (method === 'GET') return { status: 200, body: inst };
    if (method === 'DELETE') {
        delete installations[id];
        return { status: 200, body: {} };
    }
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
            if (/gzip/i.test(req.headers['content-encoding'] || '')) raw = zlib.gunzipSync(raw);
            var body = raw.length ? JSON.parse(raw.toString('utf8')) : {};
            // The SDK sends GET and DELETE with parameters as a POST carrying _method.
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
