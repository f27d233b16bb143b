#!/usr/bin/env python3
"""Stand-in for the app's backend: a small HTTP API that runs on this machine for local runs.

Python 3 standard library only. State lives in memory (seeded from seed.json next to this file);
uploaded files are kept in a temporary folder that is removed when the server stops.

    python3 stubs/backend.py [--port 5000] [--access-ttl SECONDS]

API under http://127.0.0.1:PORT/api/, stored files under http://127.0.0.1:PORT/uploads/<path_to_arsip>.
"""
import argparse
import itertools
import json
import mimetypes
import os
import re
import secrets
import shutil
import signal
import struct
import sys
import tempfile
import threading
import time
import traceback
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

FMT = "%Y-%m-%d %H:%M:%S"
JENIS_ISIAN = {0: "Teks", 1: "Waktu", 2: "Tanggal", 3: "Jam", 4: "Angka", 5: "Pecahan", 6: "String",
               10: "List", 11: "Lampiran"}


class ApiError(Exception):
    def __init__(self, status, message, **extra):
        super().__init__(message)
        self.status, self.body = status, dict(message=message, **extra)


def now():
    return time.strftime(FMT)


def small_png(w=64, h=48, rgb=(46, 125, 50)):
    """A valid solid-colour PNG, so a seeded image attachment opens as an image."""
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF)
    raw = b"".join(b"\x00" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def safe_name(name):
    base = os.path.basename((name or "").replace("\\", "/"))
    return re.sub(r"[^A-Za-z0-9 ()._-]+", "_", base).strip(" ._") or "lampiran"


def to_int(value, what):
    try:
        return int(value)
    except (TypeError, ValueError):
        raise ApiError(400, f"{what} harus berupa angka")


def paged(items, q):
    page = max(1, to_int(q.get("page") or 1, "page"))
    per = min(100, max(1, to_int(q.get("per_page") or 30, "per_page")))
    has_more = page * per < len(items)
    meta = {"page": page, "per_page": per, "total": len(items), "has_more": has_more,
            "next_page": page + 1 if has_more else None}
    return items[(page - 1) * per:page * per], meta


def parse_multipart(ctype, body):
    """Returns ({name: text}, [(name, filename, bytes)]) from a multipart/form-data body."""
    m = re.search(r'boundary="?([^";]+)"?', ctype or "")
    if m:
        boundary = m.group(1).encode()
    elif body.startswith(b"--") and b"\r\n" in body:
        boundary = body[2:body.index(b"\r\n")]
    else:
        raise ApiError(400, "Body harus multipart/form-data")
    fields, files = {}, []
    for part in body.split(b"--" + boundary)[1:]:
        if part.startswith(b"--"):
            break
        head, _, content = part.partition(b"\r\n\r\n")
        if content.endswith(b"\r\n"):
            content = content[:-2]
        disp = re.search(r"(?im)^content-disposition:(.*)$", head.decode("utf-8", "replace"))
        disp = disp.group(1) if disp else ""
        name = re.search(r'\bname="([^"]*)"', disp)
        filename = re.search(r'\bfilename="([^"]*)"', disp)
        name = name.group(1) if name else ""
        if filename:
            if filename.group(1):
                files.append((name, unquote(filename.group(1)), content))
        else:
            fields[name] = content.decode("utf-8", "replace")
    return fields, files


class Store:
    def __init__(self, seed, upload_dir, access_ttl):
        self.lock = threading.RLock()
        self.dir, self.ttl, self.started = upload_dir, access_ttl, time.time()
        self.jabatan = {j["kode"]: j for j in seed["jabatan"]}
        self.outlet = {o["kode"]: o for o in seed["outlet"]}
        self.pegawai = {p["kode"]: p for p in seed["pegawai"]}
        self.users = {u["username"]: u for u in seed["pengguna"]}
        self.tipe = {t["id"]: t for t in seed["tipe_komunikasi"]}
        self.tentang = {t["id"]: t for t in seed["tentang"]}
        self.tipe_tentang, self.routing = seed["tipe_tentang"], seed["penerima"]
        self.komunikasi = {k["kode"]: k for k in seed["komunikasi"]}
        self.access, self.refresh_tokens = {}, {}   # token -> {"user", "t", "refresh"} / {"user"}
        self.files = {}                              # path_to_arsip -> file on disk
        self.aksi, self.reaksi = {}, {}
        self.rows, self.seq = itertools.count(1), itertools.count(1)
        waktu = lambda v: v if isinstance(v, str) else time.strftime(FMT, time.localtime(self.started - v * 60))
        for a in seed["aksi"]:
            rec = self._new_aksi(a["id"], a["pembuat"], a.get("komunikasi"), a["tipe"], a["tentang"],
                                 [(k["kode"], k["dibaca"]) for k in a["kepada"]], a["uraian"],
                                 a.get("detail_values", {}), waktu(a["waktu_buat"]), a.get("selesai", "T"))
            for f in a.get("lampiran", []):
                self._save("aksi", rec, f["nama"], self._seed_bytes(f))
        for r in seed["reaksi"]:
            rec = self._new_reaksi(r["id"], self.aksi[r["aksi"]], r["pembuat"], r.get("id_reaksi"),
                                   r.get("jenis", "R"), r.get("tipe"), r.get("tentang"), r["uraian"],
                                   [(k["kode"], k["dibaca"]) for k in r["kepada"]], waktu(r["waktu_buat"]))
            for f in r.get("lampiran", []):
                self._save("reaksi", rec, f["nama"], self._seed_bytes(f))

    # ---------- records ----------
    @staticmethod
    def _seed_bytes(f):
        if "isi" in f:
            return f["isi"].encode("utf-8")
        return small_png() if f["nama"].lower().endswith(".png") else b""

    def _kepada(self, pairs, waktu):
        return [{"id": next(self.rows), "kode": k, "dibaca": bool(d), "waktu_ubah": waktu} for k, d in pairs]

    def _new_aksi(self, aid, pembuat, kode_komunikasi, tipe, tentang, pairs, uraian, detail_values, waktu, selesai="T"):
        rec = {"id": aid, "komunikasi": kode_komunikasi, "tipe": tipe, "tentang": tentang, "pembuat": pembuat,
               "uraian": uraian, "selesai": selesai, "waktu_buat": waktu, "kepada": self._kepada(pairs, waktu),
               "lampiran": [], "detail_values": detail_values, "seq": next(self.seq)}
        self.aksi[aid] = rec
        return rec

    def _new_reaksi(self, rid, aksi, pembuat, id_reaksi, jenis, tipe, tentang, uraian, pairs, waktu):
        rec = {"id": rid, "aksi": aksi["id"], "id_reaksi": id_reaksi, "jenis": jenis, "tipe": tipe or None,
               "tentang": tentang or aksi["tentang"], "pembuat": pembuat, "uraian": uraian, "waktu_buat": waktu,
               "kepada": self._kepada(pairs, waktu), "lampiran": [], "seq": next(self.seq)}
        self.reaksi[rid] = rec
        return rec

    def _save(self, kind, rec, filename, data):
        """Stores a file as <kind>/<id>/<name>: the path_to_arsip, also its URL path under /uploads/."""
        name, n = safe_name(filename), 1
        stem, ext = os.path.splitext(name)
        while f"{kind}/{rec['id']}/{name}" in self.files:
            n += 1
            name = f"{stem}_{n}{ext}"
        rel = f"{kind}/{rec['id']}/{name}"
        disk = os.path.join(self.dir, kind, str(rec["id"]), name)
        os.makedirs(os.path.dirname(disk), exist_ok=True)
        with open(disk, "wb") as fh:
            fh.write(data)
        self.files[rel] = disk
        rec["lampiran"].append({"id": next(self.rows), "path": rel})

    # ---------- JSON shapes (field names of the app's models) ----------
    def peg(self, kode):
        p = self.pegawai[kode]
        return {"kode": p["kode"], "nama": p["nama"], "outlet": self.outlet.get(p["outlet"]),
                "jabatan": self.jabatan.get(p["jabatan"]), "mulai_bekerja": p["mulai_bekerja"],
                "id_kelamin": p["id_kelamin"], "outlets": [self.outlet[o] for o in p.get("outlets", [])]}

    def pengguna(self, u):
        return {"kode": u["kode"], "pegawai": self.peg(u["pegawai"]), "email": u.get("email"),
                "telephone": u.get("telephone"), "username": u["username"]}

    def ref(self, table, key):
        """TipeKomunikasi or Tentang."""
        if key not in table:
            return None
        waktu = time.strftime(FMT, time.localtime(self.started))
        return dict(table[key], is_aktif=1, id_status_data=1, waktu_ubah=waktu, diubah_oleh=None)

    def komunikasi_json(self, k):
        details = [{"kode": d["kode"], "kode_komunikasi": k["kode"], "urutan": d.get("urutan"),
                    "id_jenis_isian": d["id_jenis_isian"],
                    "jenis_isian": {"id": d["id_jenis_isian"],
                                    "nama_jenis_isian": JENIS_ISIAN.get(d["id_jenis_isian"], "Lainnya")},
                    "isian": d["isian"], "petunjuk": d.get("petunjuk"), "is_wajib": d.get("is_wajib", 1),
                    "is_aktif": 1, "nilai_pemicu": None, "is_wajib_kondisional": 0, "id_tahap_isian": "A",
                    "operator_pemicu": None, "kode_detail_induk": None, "is_separator": 0, "is_pertanyaan": 0,
                    "is_rantai_komunikasi": 0, "is_pemicu_tindak_lanjut_isian": 0,
                    "max_item": d.get("max_item", 0), "min_item": d.get("min_item", 0)}
                   for d in k["komunikasi_detail"]]
        return {"kode": k["kode"], "id_tipe_komunikasi": k["id_tipe_komunikasi"], "id_tentang": k["id_tentang"],
                "komunikasi": k["komunikasi"], "id_status_data": 1, "komunikasi_detail": details}

    def aksi_json(self, a):
        if a["komunikasi"] in self.komunikasi:
            kom = self.komunikasi_json(self.komunikasi[a["komunikasi"]])
        else:   # a custom action has no template: an empty komunikasi of its own type and tentang
            kom = {"kode": 0, "id_tipe_komunikasi": a["tipe"], "id_tentang": a["tentang"], "komunikasi": "Custom",
                   "id_status_data": 1, "komunikasi_detail": []}
        selesai = 1 if a["selesai"] == "Y" else 0
        return {"id": a["id"], "komunikasi": kom, "tentang": self.ref(self.tentang, a["tentang"]),
                "tipe_komunikasi": self.ref(self.tipe, a["tipe"]), "pembuat": self.peg(a["pembuat"]),
                "uraian": a["uraian"], "selesai": a["selesai"], "waktu_buat": a["waktu_buat"],
                "kepada": [{"id": k["id"], "aksi_id": a["id"], "kode_kepada": k["kode"], "kepada": self.peg(k["kode"]),
                            "id_status_komunikasi": "T", "id_kotak_pesan": 1, "is_adhoc": 0,
                            "is_aktif": 1 if k["dibaca"] else 0, "is_selesai": selesai, "id_status_data": 1,
                            "waktu_buat": a["waktu_buat"], "waktu_ubah": k["waktu_ubah"]} for k in a["kepada"]],
                "lampiran": [{"id": f["id"], "aksi_id": str(a["id"]), "path_to_arsip": f["path"]} for f in a["lampiran"]],
                "detail_values": a["detail_values"]}

    def reaksi_json(self, r):
        aksi = self.aksi[r["aksi"]]
        return {"id": r["id"], "id_aksi": r["aksi"], "id_reaksi": r["id_reaksi"], "id_jenis_reaksi": r["jenis"],
                "kode_komunikasi": aksi["komunikasi"], "tentang": self.ref(self.tentang, r["tentang"]),
                "tipe_komunikasi": self.ref(self.tipe, r["tipe"]), "pembuat": self.peg(r["pembuat"]),
                "uraian": r["uraian"], "waktu_buat": r["waktu_buat"],
                "kepada_reaksi": [{"id": k["id"], "reaksi_id": r["id"], "kode_kepada": k["kode"],
                                   "id_status_komunikasi": "T", "id_kotak_pesan": 1, "is_adhoc": 0,
                                   "is_aktif": 1 if k["dibaca"] else 0, "is_selesai": 0,
                                   "waktu_buat": r["waktu_buat"], "waktu_ubah": k["waktu_ubah"]} for k in r["kepada"]],
                "lampiran_reaksi": [{"id": f["id"], "reaksi_id": str(r["id"]), "path_to_arsip": f["path"]}
                                    for f in r["lampiran"]]}

    # ---------- who sees what ----------
    @staticmethod
    def others(item, me):
        """The other side(s) of an action or reaction for me: its recipients if I made it, else its maker."""
        kepada = [k["kode"] for k in item["kepada"]]
        if item["pembuat"] == me:
            return kepada
        return [item["pembuat"]] if me in kepada else []

    @staticmethod
    def unread(item, me):
        return any(k["kode"] == me and not k["dibaca"] for k in item["kepada"])

    @staticmethod
    def newest_first(pairs):
        return sorted(pairs, key=lambda p: (p[1]["waktu_buat"], p[1]["seq"]), reverse=True)

    def visible(self, me):
        items = [("AKSI", a) for a in self.aksi.values()] + [("REAKSI", r) for r in self.reaksi.values()]
        return [(t, it) for t, it in items if self.others(it, me)]

    def thread_item(self, tipe, item, counterpart, me, unread_count=None):
        aksi = item if tipe == "AKSI" else self.aksi[item["aksi"]]
        unread = self.unread(item, me)
        return {"counterpart": counterpart, "tipe": tipe, "aksi": self.aksi_json(aksi),
                "unread_count": int(unread) if unread_count is None else unread_count,
                "reaksi": self.reaksi_json(item) if tipe == "REAKSI" else None,
                "is_unread": unread, "is_aktif": 0 if unread else 1}

    # ---------- auth ----------
    def login(self, body):
        try:
            data = json.loads(body or b"{}")
        except ValueError:
            data = {}
        username, password = str(data.get("username") or "").strip(), str(data.get("password") or "")
        if not username or not password:
            raise ApiError(400, "Username dan password wajib diisi")
        user = self.users.get(username)
        if user is None or user["password"] != password:
            raise ApiError(400, "Username atau password salah")
        refresh, access = secrets.token_urlsafe(32), secrets.token_urlsafe(32)
        self.refresh_tokens[refresh] = {"user": username}
        self.access[access] = {"user": username, "t": time.time(), "refresh": refresh}
        return {"access_token": access, "refresh_token": refresh, "user": self.pengguna(user)}

    @staticmethod
    def bearer(header):
        if not header:
            raise ApiError(401, "Missing Authorization Header")
        if not header.startswith("Bearer ") or not header[7:]:
            raise ApiError(401, "Authorization harus berbentuk 'Bearer <token>'")
        return header[7:]

    def auth(self, header):
        """Returns (user, access token); 401 otherwise. Expired and unknown tokens both carry the
        token_expired marker, so the app refreshes and, when that fails too, logs out."""
        token = self.bearer(header)
        rec = self.access.get(token)
        if rec is None:
            raise ApiError(401, "Token tidak dikenal atau sudah dicabut", error="token_expired")
        if time.time() - rec["t"] > self.ttl:
            raise ApiError(401, "Signature has expired", error="token_expired")
        return self.users[rec["user"]], token

    def refresh(self, header):
        token = self.bearer(header)
        rec = self.refresh_tokens.get(token)
        if rec is None:
            raise ApiError(401, "Refresh token tidak dikenal", error="token_expired")
        access = secrets.token_urlsafe(32)
        self.access[access] = {"user": rec["user"], "t": time.time(), "refresh": token}
        return {"access_token": access}

    def logout(self, token):
        refresh = self.access[token]["refresh"]
        self.refresh_tokens.pop(refresh, None)
        for t in [t for t, r in self.access.items() if r["refresh"] == refresh]:
            del self.access[t]
        return {"message": "Berhasil logout"}

    # ---------- selections ----------
    def tentangs(self, q):
        tipe = q.get("id_tipe_komunikasi")
        ids = self.tentang if tipe is None else self.tipe_tentang.get(tipe, [])
        return [self.ref(self.tentang, t) for t in ids]

    def penerima(self, q):
        route = self.routing.get(q.get("id_tipe_komunikasi", ""), {})
        kodes = route.get(q.get("id_tentang", ""), route.get("*", []))
        return [self.peg(k) for k in kodes]

    # ---------- lists ----------
    def general_list(self, me, general_id):
        out = []
        if general_id == 1:   # inbox: latest item per counterpart
            groups = {}
            for tipe, it in self.visible(me):
                for cp in self.others(it, me):
                    groups.setdefault(cp, []).append((tipe, it))
            for cp, pairs in groups.items():
                tipe, it = self.newest_first(pairs)[0]
                out.append((self.thread_item(tipe, it, cp, me, sum(self.unread(i, me) for _, i in pairs)), it))
        elif general_id in (2, 3, 4):   # TODO, assigned, archive
            for a in self.aksi.values():
                kepada, done = [k["kode"] for k in a["kepada"]], a["selesai"] == "Y"
                if general_id == 2 and not done and me in kepada:
                    cp = a["pembuat"]
                elif general_id == 3 and not done and a["pembuat"] == me:
                    cp = kepada[0]
                elif general_id == 4 and done and (me in kepada or a["pembuat"] == me):
                    cp = kepada[0] if a["pembuat"] == me else a["pembuat"]
                else:
                    continue
                n = self.unread(a, me) + sum(self.unread(r, me) for r in self.reaksi.values() if r["aksi"] == a["id"])
                out.append((self.thread_item("AKSI", a, cp, me, n), a))
        else:
            raise ApiError(400, "general_id harus 1, 2, 3 atau 4")
        return {"items": [x for x, _ in self.newest_first(out)]}

    def detail(self, me, q):
        cp = q.get("counterpart_kode", "")
        if cp not in self.pegawai:
            raise ApiError(400, "counterpart_kode tidak dikenal")
        pairs = self.newest_first([(t, it) for t, it in self.visible(me) if cp in self.others(it, me)])
        page, meta = paged(pairs, q)
        return {"counterpart": self.peg(cp), "items": [self.thread_item(t, it, cp, me) for t, it in page], "meta": meta}

    def thread(self, me, aksi_id, q):
        a = self.aksi.get(aksi_id)
        if a is None or not self.others(a, me):
            raise ApiError(404, "Aksi tidak ditemukan")
        pairs = [("AKSI", a)] + [("REAKSI", r) for r in self.reaksi.values() if r["aksi"] == aksi_id and self.others(r, me)]
        page, meta = paged(self.newest_first(pairs), q)
        items = []
        for tipe, it in page:
            p = self.peg(it["pembuat"])
            items.append({"id": f"{tipe}-{it['id']}", "sender_kode": it["pembuat"],
                          "sender": {"nama": p["nama"], "jabatan": p["jabatan"], "outlet": p["outlet"]},
                          "message": self.aksi_json(it) if tipe == "AKSI" else self.reaksi_json(it),
                          "waktu_buat": it["waktu_buat"], "tipe": tipe})
        return {"items": items, "meta": meta}

    def readed(self, me, q):
        item_id, tipe = to_int(q.get("aksi_reaksi_id"), "aksi_reaksi_id"), (q.get("tipe") or "").upper()
        if tipe not in ("AKSI", "REAKSI"):
            raise ApiError(400, "tipe harus AKSI atau REAKSI")
        item = (self.aksi if tipe == "AKSI" else self.reaksi).get(item_id)
        if item is None:
            raise ApiError(404, f"{tipe.capitalize()} tidak ditemukan")
        for k in item["kepada"]:
            if k["kode"] == me and not k["dibaca"]:
                k["dibaca"], k["waktu_ubah"] = True, now()
        return {"message": "Sudah dibaca"}

    # ---------- posting ----------
    @staticmethod
    def data_part(fields):
        try:
            data = json.loads(fields["data"])
        except (KeyError, ValueError):
            raise ApiError(400, "Bagian 'data' (JSON) wajib ada")
        if not isinstance(data, dict):
            raise ApiError(400, "Bagian 'data' harus objek JSON")
        return data

    def add_aksi(self, me, fields, files):
        data = self.data_part(fields)
        template = None
        if data.get("kode") not in (None, "", 0, "0"):
            template = self.komunikasi.get(to_int(data["kode"], "kode"))
            if template is None:
                raise ApiError(400, "Template komunikasi tidak dikenal")
        tipe = str(data.get("topic") or (template or {}).get("id_tipe_komunikasi") or "").strip()
        tentang = str(data.get("tentang") or (template or {}).get("id_tentang") or "").strip()
        if tipe not in self.tipe:
            raise ApiError(400, "Tipe komunikasi wajib dipilih")
        if tentang not in self.tentang:
            raise ApiError(400, "Tentang wajib dipilih")
        if tentang not in self.tipe_tentang.get(tipe, []):
            raise ApiError(400, f"Tentang {self.tentang[tentang]['tentang']} tidak tersedia untuk "
                                f"{self.tipe[tipe]['tipe_komunikasi']}")
        kepada = data.get("kepada")
        if not isinstance(kepada, list):
            raise ApiError(400, "Penerima wajib diisi")
        kepada = list(dict.fromkeys(str(k).strip() for k in kepada if str(k).strip() and str(k).strip() != me))
        unknown = [k for k in kepada if k not in self.pegawai]
        if unknown:
            raise ApiError(400, "Penerima tidak dikenal: " + ", ".join(unknown))
        if not kepada:
            raise ApiError(400, "Penerima wajib diisi")
        uraian = str(data.get("uraian") or "").strip()
        if not uraian:
            if template is None:
                raise ApiError(400, "Uraian wajib diisi")
            uraian = template["komunikasi"]
        values = {}
        raw = data.get("detail_values")
        if template is not None and isinstance(raw, dict):
            fields_kode = {str(d["kode"]) for d in template["komunikasi_detail"]}
            for k, v in raw.items():
                if str(k) in fields_kode and v is not None:
                    values[str(k)] = [str(x) for x in v if x is not None] if isinstance(v, list) else str(v)
        rec = self._new_aksi(max(self.aksi, default=0) + 1, me, template and template["kode"], tipe, tentang,
                             [(k, False) for k in kepada], uraian, values, now())
        for _, filename, content in files:
            self._save("aksi", rec, filename, content)
        return {"message": "Aksi berhasil dikirim", "aksi_id": rec["id"]}

    def add_reaksi(self, me, fields, files):
        data = self.data_part(fields)
        a = self.aksi.get(to_int(data.get("aksi_id"), "aksi_id"))
        if a is None or not self.others(a, me):
            raise ApiError(400, "Aksi tidak ditemukan")
        uraian = str(data.get("uraian") or "").strip()
        if not uraian and not files:
            raise ApiError(400, "Uraian wajib diisi")
        tipe = str(data.get("topic") or data.get("tipe_komunikasi") or "").strip()
        if tipe and tipe not in self.tipe:
            raise ApiError(400, "Tipe komunikasi tidak dikenal")
        tentang = str(data.get("tentang") or data.get("tentang_id") or a["tentang"]).strip()
        if tentang not in self.tentang:
            raise ApiError(400, "Tentang tidak dikenal")
        induk = data.get("reaksi_id")
        if induk is not None:
            induk = self.reaksi.get(to_int(induk, "reaksi_id"))
            if induk is None or induk["aksi"] != a["id"]:
                raise ApiError(400, "Reaksi induk tidak ditemukan")
        kepada = [k["kode"] for k in a["kepada"]]
        if me != a["pembuat"]:
            to = [a["pembuat"]]      # a recipient answers the maker
        elif induk is not None and induk["pembuat"] in kepada:
            to = [induk["pembuat"]]  # the maker answers one recipient's reaction
        else:
            to = kepada              # the maker answers everyone
        jenis = str(data.get("jenis_reaksi") or data.get("tipe") or "R")
        rec = self._new_reaksi(max(self.reaksi, default=0) + 1, a, me, induk and induk["id"], jenis, tipe, tentang,
                               uraian, [(k, False) for k in to], now())
        for _, filename, content in files:
            self._save("reaksi", rec, filename, content)
        return {"message": "Reaksi berhasil dikirim", "reaksi_id": rec["id"], "thread": self.thread(me, a["id"], {})}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "backend-stand-in/1"
    store = None

    def do_GET(self):
        self.handle_request("GET")

    def do_POST(self):
        self.handle_request("POST")

    def do_DELETE(self):
        self.handle_request("DELETE")

    def read_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            out = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return out
                out += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def handle_request(self, method):
        url = urlsplit(self.path)
        path = re.sub(r"/+", "/", unquote(url.path))
        q = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        try:
            body = self.read_body()
            m = re.match(r"^(?:/api)?/uploads/(.+)$", path)
            if m and method == "GET":
                return self.send_upload(m.group(1))
            if not path.startswith("/api/"):
                raise ApiError(404, "Tidak ditemukan")
            with self.store.lock:
                status, obj = 200, self.route(method, path[len("/api/"):].strip("/"), q, body)
        except ApiError as e:
            status, obj = e.status, e.body
        except Exception as e:   # keep serving; tell the client what broke
            traceback.print_exc()
            status, obj = 500, {"message": f"Kesalahan server: {e}"}
        self.send_json(status, obj)

    def route(self, method, route, q, body):
        s = self.store
        if (method, route) == ("POST", "login"):
            return s.login(body)
        if (method, route) == ("POST", "auth/refresh"):
            return s.refresh(self.headers.get("Authorization"))
        user, token = s.auth(self.headers.get("Authorization"))
        me = user["pegawai"]
        if (method, route) == ("DELETE", "logout"):
            return s.logout(token)
        if method == "GET":
            if route == "topics":
                return [s.ref(s.tipe, t) for t in s.tipe]
            if route == "tentang":
                return s.tentangs(q)
            if route == "penerima":
                return s.penerima(q)
            if route == "list_pegawai":
                return [s.peg(k) for k in s.pegawai]
            if route == "komunikasi":
                return [s.komunikasi_json(k) for _, k in sorted(s.komunikasi.items())]
            if route == "general/list":
                return s.general_list(me, to_int(q.get("general_id"), "general_id"))
            if route == "inbox/detail":
                return s.detail(me, q)
            if route == "inbox/thread":
                return s.thread(me, to_int(q.get("aksi_id"), "aksi_id"), q)
        if method == "POST":
            if route == "inbox/readed":
                return s.readed(me, q)
            if route in ("aksi/add", "reaksi/add"):
                fields, files = parse_multipart(self.headers.get("Content-Type"), body)
                return (s.add_aksi if route == "aksi/add" else s.add_reaksi)(me, fields, files)
        raise ApiError(404, f"Tidak ada endpoint {method} /api/{route}")

    def send_upload(self, rel):
        disk = self.store.files.get(rel.strip("/"))
        if disk is None or not os.path.isfile(disk):
            return self.send_json(404, {"message": "File tidak ditemukan"})
        with open(disk, "rb") as fh:
            data = fh.read()
        self.send_response(200)
        self.send_header("Content-Type", mimetypes.guess_type(disk)[0] or "application/octet-stream")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        if status == 401:
            self.send_header("WWW-Authenticate", "Bearer")
        self.end_headers()
        self.wfile.write(data)


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the app's backend (in-memory, 127.0.0.1 only).")
    ap.add_argument("--port", type=int, default=5000)
    ap.add_argument("--access-ttl", type=float, default=3600, metavar="SECONDS",
                    help="how long an access token stays valid (default 3600)")
    args = ap.parse_args()
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"), encoding="utf-8") as fh:
        seed = json.load(fh)
    upload_dir = tempfile.mkdtemp(prefix="backend-uploads-")
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        Handler.store = Store(seed, upload_dir, args.access_ttl)
        server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
        server.daemon_threads = True
        port = server.server_address[1]
        print(f"backend listening on http://127.0.0.1:{port}/api/ (files under http://127.0.0.1:{port}/uploads/)",
              flush=True)
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        shutil.rmtree(upload_dir, ignore_errors=True)


if __name__ == "__main__":
    main()
