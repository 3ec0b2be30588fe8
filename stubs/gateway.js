// Stand-in for the payment-link gateway, an outside server that can't be had here; not the gateway's own code.
// Pairs the app by the pairing token given at its start, pings it, sends it tasks and keeps its answers.
// Start: node stubs/gateway.js [port] [token]   (8080 and demo-token by default; PING_MS sets the ping period)
//   POST /tasks {"amount":150,"orderId":"A1","note":"Tea"}  sends a TASK with a fresh taskId; answers {taskId}
//   POST /tasks/ID/resend                                   sends that task again
//   POST /drop                                              drops the app's connection
//   GET  /tasks/ID                                          the task, its TASK_RESULT and its link-dispatch post
const http = require('http');
const { WebSocketServer } = require('ws');
const port = +(process.argv[2] || 8080);
const token = process.argv[3] || 'demo-token';
const tasks = {}; // taskId -> { task, wsResult, httpResult }
let app = null;
let count = 0;

function json(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}
const sendTask = (res, task) => {
  if (app) app.send(JSON.stringify({ type: 'TASK', task }));
  json(res, app ? 200 : 409, { taskId: task.taskId, sent: !!app });
};

const server = http.createServer((req, res) => {
  let data = '';
  req.on('data', chunk => (data += chunk));
  req.on('end', () => {
    const path = new URL(req.url, 'http://localhost').pathname;
    const post = req.method === 'POST';
    const id = (/^\/tasks\/([\w-]+)/.exec(path) || [])[1];
    if (post && path === '/tasks') {
      const { amount, orderId, note } = JSON.parse(data || '{}');
      const task = { taskId: `task-${Date.now()}-${++count}`, amount, orderId, note };
      tasks[task.taskId] = { task };
      return sendTask(res, task);
    }
    if (post && path === `/tasks/${id}/resend` && tasks[id]) return sendTask(res, tasks[id].task);
    if (post && path === '/drop') {
      if (app) app.terminate();
      return json(res, 200, { dropped: !!app });
    }
    if (post && path === '/api/companion-app/link-dispatch') {
      const result = JSON.parse(data || '{}');
      console.log(`link-dispatch ${result.taskId}: ${result.success ? result.shortUrl : result.error}`);
      (tasks[result.taskId] ||= {}).httpResult = result;
      return json(res, 200, { ok: true });
    }
    if (!post && tasks[id]) return json(res, 200, tasks[id]);
    json(res, 404, { error: 'Not found' });
  });
});

new WebSocketServer({ server, path: '/companion-ws' }).on('connection', ws => {
  const ping = setInterval(() => app === ws && ws.send(JSON.stringify({ type: 'PING' })), +(process.env.PING_MS || 10000));
  ws.on('message', raw => {
    const message = JSON.parse(raw);
    if (message.type === 'AUTH') {
      if (message.pairingToken !== token) return ws.close(4001, 'Invalid pairing token');
      app = ws;
      console.log('AUTH', JSON.stringify(message.clientInfo));
      ws.send(JSON.stringify({ type: 'AUTH_OK' }));
    } else if (app !== ws) {
      ws.close(4001, 'Not authenticated');
    } else if (message.type === 'PONG') {
      console.log(`PONG battery=${message.battery} charging=${message.charging} network=${message.network}`);
    } else if (message.type === 'TASK_RESULT') {
      console.log(`TASK_RESULT ${message.taskId}: ${JSON.stringify(message.result)}`);
      (tasks[message.taskId] ||= {}).wsResult = message.result;
    }
  });
  ws.on('close', (code, reason) => {
    clearInterval(ping);
    if (app === ws) app = null;
    console.log(`closed ${code} ${reason}`);
  });
});
server.listen(port, () => console.log(`Gateway stand-in on http://localhost:${port}, pairing token ${token}`));
