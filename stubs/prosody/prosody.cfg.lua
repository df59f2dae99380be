-- The XMPP server of the chat (ArgoConstants.OPENFIRE_URL/PORT): Debian's prosody on 127.0.0.1:5222, host "argo",
-- TLS required (certificate made by certs.sh), PLAIN auth, offline storage. Data, pid file and
-- certificates live in target/prosody.
local here = debug.getinfo(1, "S").source:match("^@(.*)[/\\]") or "."
if not here:match("^/") then here = require "lfs".currentdir() .. "/" .. here end
local work = here .. "/../../target/prosody"

run_as_root = true
data_path = work
pidfile = work .. "/prosody.pid"
certificates = work .. "/certs"
log = { info = work .. "/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "ping"; "register"; "offline"; "smacks"; "posix" }
modules_disabled = { "s2s" }
c2s_require_encryption = true
allow_registration = true
authentication = "internal_hashed"

VirtualHost "argo"
