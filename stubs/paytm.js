// Stand-in for Paytm for Business, an outside server and sign-in service that can't be had here; not Paytm's code
// or API. A sign-in page takes any non-empty mobile number and password and sets the session cookie sid; with it,
// the merchant's profile and payment links with their UPI payment intent, computed from what it receives.
// Start: node stubs/paytm.js [port]   (port 8090 by default)
const http = require('http');
const crypto = require('crypto');
const port = +(process.argv[2] || 8090);
const sessions = {}; // sid -> { merchantName, mid }
const links = {}; // linkId -> link
let count = 0;

const loginPage = message => `<h1>Paytm for Business sign-in (stand-in)</h1><p>${message}</p>
<form method="post" action="/login"><input name="mobile" placeholder="Mobile number">
<input name="password" type="password" placeholder="Password"><button>Sign in</button></form>`;

function send(res, code, body, headers = {}) {
  const html = typeof body === 'string';
  res.writeHead(code, { 'Content-Type': html ? 'text/html' : 'application/json', ...headers });
  res.end(html ? body : JSON.stringify(body));
}

http.createServer((req, res) => {
  let data = '';
  req.on('data', chunk => (data += chunk));
  req.on('end', () => {
    const base = `http://${req.headers.host}`;
    const path = new URL(req.url, base).pathname;
    const sid = (/(?:^|;\s*)sid=(\w+)/.exec(req.headers.cookie || '') || [])[1];
    const merchant = sessions[sid];
    if (path === '/login' && req.method === 'POST') {
      const form = new URLSearchParams(data);
      const mobile = (form.get('mobile') || '').trim();
      if (!mobile || !form.get('password')) return send(res, 400, loginPage('Enter a mobile number and password.'));
      const newSid = crypto.randomBytes(16).toString('hex');
      const mid = 'MID' + crypto.createHash('sha1').update(mobile).digest('hex').slice(0, 12).toUpperCase();
      sessions[newSid] = { merchantName: `Merchant ${mobile}`, mid };
      return send(res, 302, '', { Location: '/', 'Set-Cookie': `sid=${newSid}; Path=/; HttpOnly` });
    }
    if (path === '/login') return send(res, 200, loginPage(''));
    const page = links[(/^\/(?:l|link)\/(\w+)$/.exec(path) || [])[1]];
    if (page) return send(res, 200, `<p>Pay ₹${page.amount} to ${page.merchantName}: ${page.description}</p>`);
    if (!merchant) return path.startsWith('/api/') ? send(res, 401, { error: 'Not signed in' }) : send(res, 302, '', { Location: '/login' });
    if (path === '/') return send(res, 200, `<h1>${merchant.merchantName}</h1><p>MID ${merchant.mid}</p>`);
    if (path === '/api/merchant/profile') return send(res, 200, merchant);
    if (path === '/api/payment-links' && req.method === 'POST') {
      const { amount, description = '', orderId = '' } = JSON.parse(data || '{}');
      if (!(amount > 0)) return send(res, 400, { error: 'amount must be above 0' });
      const linkId = `LNK${Date.now().toString(36).toUpperCase()}${++count}`;
      const expiryDate = new Date(Date.now() + 7 * 864e5).toISOString();
      links[linkId] = { linkId, shortUrl: `${base}/l/${linkId}`, longUrl: `${base}/link/${linkId}`, amount,
        description, orderId, expiryDate, ...merchant };
      return send(res, 200, links[linkId]);
    }
    const link = links[(/^\/api\/payment-links\/(\w+)\/intent$/.exec(path) || [])[1]];
    if (link && link.mid === merchant.mid && req.method === 'POST') {
      const orderId = `PTM${link.linkId}`;
      const query = new URLSearchParams({ pa: `${link.mid.toLowerCase()}@paytm`, pn: link.merchantName,
        am: link.amount.toFixed(2), tr: orderId, tn: link.description || link.orderId, cu: 'INR' });
      return send(res, 200, { orderId, deepLink: `upi://pay?${query}` });
    }
    send(res, 404, { error: 'Not found' });
  });
}).listen(port, () => console.log(`Paytm for Business stand-in on http://localhost:${port}`));
