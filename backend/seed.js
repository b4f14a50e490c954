// Loads the seed data that the app's jobs need and no screen creates into a running Parse Server,
// through its REST API with the master key. Run by parse-backend.sh after each start.
//
//   node seed.js <serverURL> <appId> <masterKey> <seed dir>
//
// Every backend/seed/*.json file (in name order) is an object { "ClassName": [row, ...], ... }.
// A row is the REST body of the object, plus:
//   "_key": "some-name"            names the row, so that later rows can point at it;
//   {"__ref": "some-name"}         as a value becomes a Pointer to that row (its class and objectId);
//   {"__id": "some-name"}          as a value becomes that row's objectId (a string);
//   {"__file": "files/x.png"}      as a value uploads that file (path relative to the seed dir) as a Parse File.
// "_User" rows are signed up (they need "username" and "password").
const fs = require('fs');
const path = require('path');

const [serverURL, appId, masterKey, dir] = process.argv.slice(2);
const base = serverURL.replace(/\/$/, '');
const headers = { 'X-Parse-Application-Id': appId, 'X-Parse-Master-Key': masterKey };
const rows = {};

async function call(method, url, body, contentType) {
  const res = await fetch(base + url, {
    method,
    headers: { ...headers, 'Content-Type': contentType || 'application/json' },
    body: contentType ? body : JSON.stringify(body),
  });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${url}: ${res.status} ${JSON.stringify(json)}`);
  return json;
}

async function resolve(value) {
  if (Array.isArray(value)) return Promise.all(value.map(resolve));
  if (value === null || typeof value !== 'object') return value;
  if (value.__ref) {
    const row = rows[value.__ref];
    if (!row) throw new Error(`unknown seed row ${value.__ref}`);
    return { __type: 'Pointer', className: row.className, objectId: row.objectId };
  }
  if (value.__id) {
    if (!rows[value.__id]) throw new Error(`unknown seed row ${value.__id}`);
    return rows[value.__id].objectId;
  }
  if (value.__file) {
    const name = path.basename(value.__file);
    const type = name.endsWith('.png') ? 'image/png' : 'image/jpeg';
    const file = await call('POST', `/files/${name}`, fs.readFileSync(path.join(dir, value.__file)), type);
    return { __type: 'File', name: file.name, url: file.url };
  }
  const out = {};
  for (const [k, v] of Object.entries(value)) out[k] = await resolve(v);
  return out;
}

async function main() {
  const files = fs.existsSync(dir) ? fs.readdirSync(dir).filter((f) => f.endsWith('.json')).sort() : [];
  let count = 0;
  for (const file of files) {
    const data = JSON.parse(fs.readFileSync(path.join(dir, file), 'utf8'));
    for (const [className, list] of Object.entries(data)) {
      for (const row of list) {
        const { _key, ...fields } = row;
        const body = await resolve(fields);
        const url = className === '_User' ? '/users' : `/classes/${className}`;
        const created = await call('POST', url, body);
        if (_key) rows[_key] = { className, objectId: created.objectId };
        count++;
      }
    }
  }
  console.log(`seeded ${count} rows from ${files.length} files`);
}

main().catch((e) => { console.error(e.message); process.exit(1); });
