#!/usr/bin/env python3
"""Stand-in for the school's API server, which can't be had here (see README).

A small working replacement on python3's http.server: it serves every path the app's ApiService
calls, computing each reply from api_data.json (beside this file), the request and what earlier
requests stored (sign-ins, the special-needs flag, exam results; kept in memory), and the files in
files/. Every call but auth/login, the version check and the files needs "Authorization: Bearer
<token>" of a signed-in student. Errors reply with a plain-text message.

    python3 stubs/api_server.py [--host 127.0.0.1] [--port 8080]
"""
import argparse
import json
import secrets
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

HERE = Path(__file__).resolve().parent
DATA = json.loads((HERE / "api_data.json").read_text(encoding="utf-8"))
FILES = HERE / "files"
CONTENT_TYPES = {".pdf": "application/pdf", ".png": "image/png"}

tokens = {}        # token -> student id
sign_ins = {}      # student id -> times of its sign-ins, oldest first
special_needs = {}  # student id -> flag set through PUT students/me
results = []       # stored exam results


def now():
    return datetime.now(timezone.utc).isoformat(timespec="seconds").replace("+00:00", "Z")


def by_id(items, item_id):
    return next((item for item in items if item["_id"] == item_id), None)


class ApiHandler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    # ----- plumbing -----

    def route(self, method):
        url = urlparse(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = [p for p in url.path.split("/") if p]
        if method == "POST" and parts == ["auth", "login"]:
            return self.login()
        if method == "GET" and parts == ["android-app", "version.json"]:
            return self.version()
        if method == "GET" and len(parts) == 2 and parts[0] == "files":
            return self.file(parts[1])
        student = self.signed_in_student()
        if student is None:
            return self.error(401, "Not signed in")
        routes = {
            ("GET", "students/me"): lambda: self.reply({"student": self.student(student)}),
            ("PUT", "students/me"): lambda: self.update_student(student),
            ("GET", "students/me/payment-status"): lambda: self.payment_status(),
            ("GET", "subject-groups"): lambda: self.reply({"subjectGroups": self.filtered(DATA["subjectGroups"])}),
            ("GET", "subjects"): lambda: self.reply({"subjects": [self.subject(s) for s in self.filtered(DATA["subjects"])]}),
            ("GET", "exams"): lambda: self.reply({"exams": [self.exam(e) for e in self.filtered(DATA["exams"])]}),
            ("GET", "exam-rosters"): lambda: self.reply({"examRosters": [self.roster(r) for r in self.filtered(DATA["examRosters"])]}),
            ("POST", "exam-results/submit"): lambda: self.submit(student),
            ("GET", "exam-results"): lambda: self.reply({"results": [r for r in results if r["studentId"] == self.query.get("studentId")]}),
        }
        handler = routes.get((method, "/".join(parts)))
        if handler is None and method == "GET" and len(parts) == 2:
            handler = self.by_id_route(parts)
        if handler is None:
            return self.error(404, "No such path: " + url.path)
        handler()

    def by_id_route(self, parts):
        kind, item_id = parts
        if kind == "exams" and by_id(DATA["exams"], item_id):
            return lambda: self.reply({"exam": self.exam(by_id(DATA["exams"], item_id))})
        if kind == "exam-roster-questions" and by_id(DATA["examRosters"], item_id):
            return lambda: self.reply({"questions": self.questions(by_id(DATA["examRosters"], item_id))})
        return None

    def signed_in_student(self):
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Bearer "):
            return None
        return by_id(DATA["students"], tokens.get(auth[len("Bearer "):], ""))

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}")

    def absolute(self, path):
        return "http://%s/%s" % (self.headers.get("Host", "127.0.0.1"), path)

    def reply(self, payload, code=200):
        data = json.dumps(payload).encode("utf-8")
        self.send(code, "application/json", data)

    def error(self, code, message):
        self.send(code, "text/plain; charset=utf-8", message.encode("utf-8"))

    def send(self, code, content_type, data):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def filtered(self, items):
        """The items matching the grade, language and subjectId queries that were sent."""
        keys = [k for k in ("grade", "language", "subjectId") if k in self.query]
        return [item for item in items if all(item.get(k) == self.query[k] for k in keys)]

    # ----- the app's models -----

    def last_login(self, student):
        times = sign_ins.get(student["_id"], [])
        return times[-2] if len(times) > 1 else None

    def user(self, student):
        return {"_id": student["userId"], "email": student["email"], "name": student["name"],
                "lastLogin": self.last_login(student),
                "isSpecialNeeds": special_needs.get(student["_id"], student["isSpecialNeeds"])}

    def student(self, student):
        return {"_id": student["_id"], "gapNumber": student["gapNumber"], "grade": student["grade"],
                "language": student["language"], "selectedSubjects": student["selectedSubjects"],
                "isSpecialNeeds": special_needs.get(student["_id"], student["isSpecialNeeds"]),
                "userId": {"name": student["name"], "lastLogin": self.last_login(student)}}

    def subject(self, subject):
        out = {k: v for k, v in subject.items() if k not in ("pdfFile", "subjectGroupId")}
        group = by_id(DATA["subjectGroups"], subject["subjectGroupId"])
        out["subjectGroupId"] = {k: group[k] for k in ("_id", "name", "description", "language")}
        if "pdfFile" in subject:
            out["pdfUrl"] = self.absolute("files/" + subject["pdfFile"])
            out["pdfFileName"] = subject["pdfFile"]
            out["pdfSize"] = (FILES / subject["pdfFile"]).stat().st_size
        return out

    def with_subject(self, item):
        out = {k: v for k, v in item.items() if k != "questions"}
        out["subjectId"] = self.subject(by_id(DATA["subjects"], item["subjectId"]))
        return out

    def exam(self, exam):
        return self.with_subject(exam)

    def roster(self, roster):
        out = self.with_subject(roster)
        out["studentProgress"] = [{"studentId": r["studentId"], "status": "completed", "completedAt": r["submittedAt"]}
                                  for r in results if r["examRosterId"] == roster["_id"]]
        return out

    def questions(self, roster):
        """The questions without their answers, each naming its roster."""
        out = []
        for q in roster["questions"]:
            question = {k: v for k, v in q.items() if k not in ("correctAnswer", "image")}
            question["examRosterId"] = roster["_id"]
            if "image" in q:
                question["imageUrl"] = self.absolute("files/" + q["image"])
            out.append(question)
        return out

    # ----- the calls -----

    def login(self):
        body = self.body()
        student = next((s for s in DATA["students"] if s["gapNumber"] == body.get("gapNumber")), None)
        if student is None or student["password"] != body.get("password"):
            return self.error(401, "Invalid GAP number or password")
        token = secrets.token_hex(16)
        tokens[token] = student["_id"]
        sign_ins.setdefault(student["_id"], []).append(now())
        self.reply({"token": token, "user": self.user(student)})

    def version(self):
        version = DATA["version"]
        self.reply({"versionCode": version["versionCode"], "versionName": version["versionName"],
                    "apkUrl": self.absolute("files/" + version["apkFile"]), "releaseNotes": version["releaseNotes"]})

    def file(self, name):
        path = FILES / name
        if not path.is_file():
            return self.error(404, "No such file: " + name)
        self.send(200, CONTENT_TYPES.get(path.suffix, "application/octet-stream"), path.read_bytes())

    def update_student(self, student):
        body = self.body()
        if not isinstance(body.get("isSpecialNeeds"), bool):
            return self.error(400, "isSpecialNeeds must be true or false")
        special_needs[student["_id"]] = body["isSpecialNeeds"]
        self.reply({"message": "Student updated", "student": self.student(student)})

    def payment_status(self):
        # A billing check: this stand-in always answers that the fees are in arrears.
        self.reply({"inArrears": True})

    def submit(self, student):
        body = self.body()
        roster = by_id(DATA["examRosters"], body.get("examRosterId", ""))
        if roster is None:
            return self.error(404, "No such exam roster")
        answers = {a["questionId"]: a["selectedAnswer"] for a in body.get("answers", [])}
        max_score = sum(q["points"] for q in roster["questions"])
        total = sum(q["points"] for q in roster["questions"] if answers.get(q["_id"]) == q["correctAnswer"])
        percentage = round(100.0 * total / max_score, 2) if max_score else 0.0
        result = {"_id": "res-" + secrets.token_hex(6), "examRosterId": roster["_id"], "studentId": student["_id"],
                  "answers": [{"questionId": k, "selectedAnswer": v} for k, v in answers.items()],
                  "totalScore": total, "maxScore": max_score, "percentage": percentage,
                  "status": "passed" if percentage >= roster["passingScore"] else "failed", "submittedAt": now()}
        results.append(result)
        self.reply({"message": "Exam submitted", "result": result}, code=201)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8080)
    args = parser.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), ApiHandler)
    print("stub API on http://%s:%d/" % (args.host, server.server_port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
