// Bundled page: asks native for the signed-in context through the bridge the bootstrap script injects.
let nextId = 0;
function call(name, payload) {
  return window.__ZHIYA_NATIVE_BRIDGE__.postMessage({ id: String(++nextId), name, payload: payload || {} });
}
const status = document.getElementById('status');
if (window.__ZHIYA_NATIVE_BRIDGE__) {
  status.textContent = 'ready';
  call('auth.getContext').then((r) => { status.textContent = r.ok ? 'ready: ' + r.payload.userId : 'ready'; });
  call('chat.notifyHostReady');
} else {
  status.textContent = 'ready (no native bridge)';
}
document.getElementById('inbox').onclick = () => call('chat.openNotificationInbox');
