#!/usr/bin/env python3
"""Local https stand-in for the services SimulSub talks to, so the program can
be run and checked without accounts or network:
  POST .../v1/chat/completions  the user's OpenAI-compatible LLM (streamed)
  POST .../v1/systemone         the "Jev" judge service
  GET  .../release[.json]       the release feed for update checks
Replies are computed from each request (never fixed text) so a check can tell
that the right prompt, terms and language reached the service.

Usage: stubs/standin-cert DIR; python3 stubs/standin.py DIR   (DIR has server.pem)
Env: STANDIN_PORT (8443), STANDIN_KEY, STANDIN_MODEL, STANDIN_THINKING_OFF
     (thinking|template|enable|reasoning|effort|none), STANDIN_DELAY_MS,
     STANDIN_JEV_KEY, STANDIN_JEV_LIMIT, STANDIN_RETRY_AFTER (30),
     STANDIN_RELEASE_CODE (5), STANDIN_RELEASE_NAME, STANDIN_RELEASE_NOTES.
Python standard library only."""
import json, math, os, re, ssl, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

env = os.environ.get
CJK = "\u3040-\u30ff\u3400-\u9fff\uac00-\ud7af\uf900-\ufaff"
WORD = re.compile(rf"[A-Za-z0-9']+|[{CJK}]+")


def tokens(text):
    """Any simple rule will do: a Latin word (with its trailing space) is one
    token, every other character is one token."""
    return re.findall(r"[A-Za-z0-9']+\s*|\s+|.", text, re.S)


def thinking_off(body):
    """Whether the request carries the one thinking-off parameter this
    'service' understands; the program tries several until one works."""
    return {
        "thinking": lambda: (body.get("thinking") or {}).get("type") == "disabled",
        "template": lambda: (body.get("chat_template_kwargs") or {}).get("enable_thinking") is False,
        "enable": lambda: body.get("enable_thinking") is False,
        "reasoning": lambda: (body.get("reasoning") or {}).get("enabled") is False,
        "effort": lambda: body.get("reasoning_effort") == "none",
        "none": lambda: True,
    }.get(env("STANDIN_THINKING_OFF", "thinking"), lambda: False)()


def find(pattern, text, default=""):
    m = re.search(pattern, text, re.S)
    return m.group(1).strip() if m else default


def reply_for(system, user):
    if "整理术语表" in system:  # term-list request
        limit = int(find(r"最多\s*(\d+)\s*条", system, "10"))
        target = find(r"语音翻译成(.+?)。", system) or find(r"翻译成(.+?)。", system, "中文")
        source = find(r"场景：([^\n]*)", system) + " " + find(r"说明：(.*?)(?:\n\n|\n已有的术语|$)", system)
        skip = {w.strip().lower() for w in find(r"已有的术语，不要重复：([^\n]*)", system).split("、")}
        out = []
        for w in WORD.findall(source):
            if w.lower() not in skip and len(out) < limit:
                skip.add(w.lower())
                out.append(f"{w}→〔{target}〕{w}")
        return "\n".join(out)
    if "【当前句】" in user:  # translation request
        text = find(r"【当前句】\n(.*?)(?:\n\n【|$)", user)
        for pair in find(r"术语（原文出现时必须这样译）：([^\n]*)", system).split("、"):
            if "→" in pair:
                src, dst = pair.split("→", 1)
                if src.strip():
                    text = re.sub(re.escape(src.strip()), lambda m: dst.strip(), text, flags=re.I)
        target = find(r"翻译成自然、口语化的(.+?)，", system) or find(r"翻译成(.+?)[，。]", system, "中文")
        return ("（已按注意重译）" if "【注意】" in user else "") + f"〔{target}〕{text}"
    return f"〔回复〕{user.strip()[:200]}"  # anything else, e.g. a connection test


def dangling(text):
    t = text.strip().rstrip(",、…-— ")
    words = re.findall(r"[A-Za-z']+", t)
    if words and t.endswith(words[-1]) and words[-1].lower() in {
            "and", "or", "but", "the", "a", "an", "to", "of", "in", "on", "at", "for",
            "with", "because", "so", "if", "that", "i", "my", "your", "we"}:
        return True
    return t.endswith(("は", "が", "を", "に", "で", "と", "て", "けど", "から", "たら", "とか", "って"))


NEG_ZH = re.compile(r"不|没|\b(not|no|never)\b|n't", re.I)
NEG_SRC = re.compile(r"ない|ません|不|没|\b(not|no|never)\b|n't", re.I)


def judge_choice(ja, zh):
    zh = re.sub(r"^(（已按注意重译）)?(〔[^〕]*〕)?", "", zh.strip()).lower()
    # A negation the source does not have is the confident mistake to catch.
    if NEG_ZH.search(zh) and not NEG_SRC.search(ja):
        return "negation", 0.85
    words = [w.lower() for w in WORD.findall(ja)]
    if words and sum(w in zh for w in words) >= 0.6 * len(words):
        return "ok", 0.9
    return "hallucination", 0.7


jev_lock, jev_calls, jev_blocked_until = threading.Lock(), 0, 0.0
serial = iter(range(1, 1 << 62))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"  # keep-alive; streams use chunked encoding

    def log_request(self, code="-", size="-"):
        # Method, path and status only; never headers (they hold API keys).
        sys.stderr.write(f"standin: {self.command} {self.path} {code}\n")

    def send_json(self, status, obj, headers=()):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def error(self, status, message, kind="invalid_request_error", headers=()):
        self.send_json(status, {"error": {"message": message, "type": kind}}, headers)

    def authorized(self, key):
        if key and self.headers.get("Authorization", "") != "Bearer " + key:
            self.error(401, "invalid API key", "authentication_error")
            return False
        return True

    def do_GET(self):
        path = self.path.split("?")[0]
        if path.endswith(("release", "release.json")):
            code = int(env("STANDIN_RELEASE_CODE", "5"))
            return self.send_json(200, {"code": code,
                                        "name": env("STANDIN_RELEASE_NAME", f"同传字幕 0.{code}"),
                                        "notes": env("STANDIN_RELEASE_NOTES", "修好了一些问题。")})
        self.error(404, "no such path: " + path)

    def do_POST(self):
        path = self.path.split("?")[0]
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        except ValueError:
            return self.error(400, "body is not JSON")
        if path.endswith("/chat/completions"):
            return self.chat(body)
        if path.endswith("/systemone"):
            return self.jev(body)
        self.error(404, "no such path: " + path)

    def chat(self, body):
        if not self.authorized(env("STANDIN_KEY")):
            return
        model = body.get("model", "")
        if env("STANDIN_MODEL") and model != env("STANDIN_MODEL"):
            return self.error(404, f"The model `{model}` does not exist", "not_found_error")
        msgs = body.get("messages") or []
        system = "\n".join(m.get("content", "") for m in msgs if m.get("role") == "system")
        user = "\n".join(m.get("content", "") for m in msgs if m.get("role") == "user")
        toks = tokens(reply_for(system, user))
        limit = body.get("max_tokens") or len(toks)
        finish = "length" if len(toks) > limit else "stop"
        toks = toks[:limit]
        thoughts = [] if thinking_off(body) else ["Let me think ", "about this ", "sentence…"]

        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream; charset=utf-8")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Transfer-Encoding", "chunked")
        self.end_headers()
        base = {"id": f"chatcmpl-standin-{next(serial)}", "object": "chat.completion.chunk",
                "created": int(time.time()), "model": model}

        def send(data):
            line = f"data: {data}\n\n".encode()
            self.wfile.write(f"{len(line):x}\r\n".encode() + line + b"\r\n")
            self.wfile.flush()

        def chunk(delta, finish_reason=None):
            send(json.dumps({**base, "choices": [{"index": 0, "delta": delta,
                                                  "finish_reason": finish_reason}]}, ensure_ascii=False))

        try:
            chunk({"role": "assistant", "content": ""})
            for t in thoughts:
                chunk({"reasoning_content": t}); time.sleep(0.03)
            time.sleep(int(env("STANDIN_DELAY_MS", "0")) / 1000)
            step = max(1, math.ceil(len(toks) / 4))  # a few pieces, really streamed
            for i in range(0, len(toks), step):
                chunk({"content": "".join(toks[i:i + step])}); time.sleep(0.03)
            chunk({}, finish)
            if (body.get("stream_options") or {}).get("include_usage"):
                prompt = sum(len(tokens(m.get("content", ""))) for m in msgs)
                done = len(toks) + len(thoughts)
                send(json.dumps({**base, "choices": [], "usage": {
                    "prompt_tokens": prompt, "completion_tokens": done, "total_tokens": prompt + done}}))
            send("[DONE]")
            self.wfile.write(b"0\r\n\r\n")
        except (BrokenPipeError, ConnectionResetError, ssl.SSLError):
            self.close_connection = True  # the program cancelled; fine

    def jev(self, body):
        global jev_calls, jev_blocked_until
        if not self.authorized(env("STANDIN_JEV_KEY")):
            return
        if env("STANDIN_JEV_LIMIT"):
            with jev_lock:
                now = time.time()
                if jev_blocked_until and now >= jev_blocked_until:
                    jev_calls, jev_blocked_until = 0, 0.0  # the wait is over
                if not jev_blocked_until:
                    jev_calls += 1
                    if jev_calls > int(env("STANDIN_JEV_LIMIT")):
                        jev_blocked_until = now + int(env("STANDIN_RETRY_AFTER", "30"))
                wait = math.ceil(jev_blocked_until - now)
            if jev_blocked_until:
                return self.send_json(429, {"error": {"type": "FreeUsageLimitError",
                                                      "message": "free usage exceeded"}},
                                      [("Retry-After", str(max(1, wait)))])
        state, answers = body.get("state") or {}, {}
        for name, q in (body.get("questions") or {}).items():
            if q.get("type") == "noul":
                answers[name] = {"noul": 0.9 if dangling(str(state.get("current", ""))) else 0.1}
            elif q.get("type") == "choice":
                choice, conf = judge_choice(str(state.get("ja", "")), str(state.get("zh", "")))
                criteria = q.get("criteria") or {}
                if criteria and choice not in criteria:
                    choice = "ok" if "ok" in criteria else next(iter(criteria))
                answers[name] = {"choice": choice, "confidence": conf}
        self.send_json(200, {"answers": answers})


def main():
    folder = sys.argv[1] if len(sys.argv) > 1 else env("STANDIN_CERT_DIR", "target/standin")
    pem = folder if folder.endswith(".pem") else os.path.join(folder, "server.pem")
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(pem)
    ctx.set_alpn_protocols(["http/1.1"])  # no HTTP/2 here; Java falls back
    port = int(env("STANDIN_PORT", "8443"))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    # Handshake later, in each request's own thread, so one slow client
    # cannot hold up the accept loop.
    server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    sys.stderr.write(f"standin: listening on https://localhost:{port}\n")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
