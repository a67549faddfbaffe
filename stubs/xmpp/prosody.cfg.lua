-- Local XMPP server for the tests: Debian's prosody, the real program. stubs/xmpp/start sets
-- XMPP_RUN to the folder that holds its data, pid file, log and certificate (target/xmpp).
run_as_root = true
pidfile = ENV_XMPP_RUN .. "/prosody.pid"
data_path = ENV_XMPP_RUN .. "/data"
log = { info = ENV_XMPP_RUN .. "/prosody.log" }

c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = true
s2s_ports = {}
authentication = "internal_hashed"
modules_enabled = { "roster", "saslauth", "tls", "disco", "carbons", "groups" }
modules_disabled = { "s2s" }
groups_file = "groups.txt"

certificates = ENV_XMPP_RUN
ssl = { key = ENV_XMPP_RUN .. "/xmpp.key", certificate = ENV_XMPP_RUN .. "/xmpp.crt" }

VirtualHost "acme.chat.example"

Component "acme-office.chat.example" "muc"
  muc_room_locking = false
  restrict_room_creation = false
