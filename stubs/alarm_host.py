#!/usr/bin/env python3
"""Stand-in for the alarm host, which cannot be had here; not the real server.

A small HTTP server (standard library only) with the calls the app makes. It accepts the one user
name and password it is started with, keeps its alerts in memory (seeded from alerts.json beside
it), serves them as JSON and inside an HTML page as `var alerts = [...];`, records viewed flags and
the alerts switch, answers the test call and serves the thumbnails.

    python3 stubs/alarm_host.py PORT USERNAME PASSWORD

It listens on 127.0.0.1 (PORT 0 takes a free port) and prints its base URL once it is ready."""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs

HERE = Path(__file__).resolve().parent
port, username, password = int(sys.argv[1]), sys.argv[2], sys.argv[3]
alerts = json.loads((HERE / "alerts.json").read_text(encoding="utf-8"))
alert_enabled = True


def page(body):
    return f'<!DOCTYPE html><html><head><meta charset="utf-8"><title>警报主机</title></head><body>{body}</body></html>'


def alerts_page():
    return page(f"<p>警报开关: {'开' if alert_enabled else '关'}</p>"
                f"<script>var alerts = {json.dumps(alerts, ensure_ascii=False)};</script>")


class Handler(BaseHTTPRequestHandler):
    def answer(self, body, kind="application/json", status=200):
        data = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind if kind.startswith("image") else f"{kind}; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def result(self, success, message):
        self.answer(json.dumps({"success": success, "message": message}, ensure_ascii=False))

    def do_GET(self):
        if self.path == "/api/alerts":
            self.answer(json.dumps(alerts, ensure_ascii=False))
        elif self.path == "/alerts":
            self.answer(alerts_page(), "text/html")
        elif self.path == "/api/test":
            self.result(True, "连接正常")
        elif self.path.startswith("/thumbnails/"):
            self.answer((HERE / "thumbnail.png").read_bytes(), "image/png")
        else:
            self.answer(page("未找到"), "text/html", 404)

    def do_POST(self):
        global alert_enabled
        length = int(self.headers.get("Content-Length", 0))
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode("utf-8")).items()}
        if self.path == "/login":
            if form.get("username") == username and form.get("password") == password:
                self.answer(alerts_page(), "text/html")
            else:
                self.answer(page("<form method='post'><p>用户名或密码错误</p></form>"), "text/html")
        elif self.path == "/api/toggle_alert":
            alert_enabled = form.get("enabled") == "true"
            self.result(True, "警报已开启" if alert_enabled else "警报已关闭")
        elif self.path == "/api/mark_viewed":
            found = [a for a in alerts if a["video"]["name"] == form.get("video_name")]
            for alert in found:
                alert["viewed"] = True
            self.result(bool(found), "已标记为已处理" if found else f"未找到视频: {form.get('video_name')}")
        else:
            self.answer(page("未找到"), "text/html", 404)


server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
base = f"http://127.0.0.1:{server.server_address[1]}/"
for alert in alerts:
    alert["video"]["url"] = base + alert["video"]["url"]
print(base, flush=True)
server.serve_forever()
