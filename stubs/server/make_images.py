#!/usr/bin/env python3
"""Generates the stand-in server's placeholder pictures under img/: tiny solid-colour PNGs for the
avatars, stickers and wallpapers, GIFs (one solid disc each) for the gifts, the gift sticker groups
(grpg, grpj) and the heart, plus each sticker group's group.txt ("name|price in coins"), as the app
opens gifts as GIFs. Run from this folder: python3 make_images.py"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def png(path, rgb, size=32):
    raw = b"".join(b"\x00" + bytes(rgb) * size for _ in range(size))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0)) \
        + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")
    write(path, data)


def gif(path, rgb, size=32):
    # a disc of the colour on a transparent ground; LZW min code size 2, each pair of pixels after a clear code,
    # so every code stays 3 bits wide: clear 4, end 5
    pixels = [1 if (x - size / 2 + .5) ** 2 + (y - size / 2 + .5) ** 2 <= (size / 2) ** 2 else 0
              for y in range(size) for x in range(size)]
    codes = []
    for i in range(0, len(pixels), 2):
        codes += [4] + pixels[i:i + 2]
    bits = "".join(format(c, "03b")[::-1] for c in codes + [5])
    bits += "0" * (-len(bits) % 8)
    lzw = bytes(int(bits[i:i + 8][::-1], 2) for i in range(0, len(bits), 8))
    blocks = b"".join(bytes([len(lzw[i:i + 255])]) + lzw[i:i + 255] for i in range(0, len(lzw), 255))
    data = b"GIF89a" + struct.pack("<HHBBB", size, size, 0x80, 0, 0) + b"\x00\x00\x00" + bytes(rgb) \
        + b"\x21\xf9\x04\x01\x00\x00\x00\x00" + b"\x2c" + struct.pack("<HHHHB", 0, 0, size, size, 0) \
        + b"\x02" + blocks + b"\x00\x3b"
    write(path, data)


def write(path, data):
    full = os.path.join(HERE, "img", path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


def colour(i):
    return ((i * 67) % 200 + 40, (i * 131) % 200 + 40, (i * 29) % 200 + 40)


for sex, base in (("M", 0), ("F", 50)):
    for i in range(1, 21):
        png("avatar/%s/%d.png" % (sex, i), colour(base + i))
for i, name in enumerate(("rose", "heart", "ring", "bear", "cake", "star")):
    gif("gifts/%s.gif" % name, colour(100 + i))
groups = {"grp1": ("Smileys", 0, 8), "grp2": ("Animals", 50, 6), "grpg": ("Gifts", 10, 6), "grpj": ("Joined gifts", 20, 4)}
for g, (name, price, count) in groups.items():
    for i in range(1, count + 1):
        (gif if g in ("grpg", "grpj") else png)("stickers/%s/%d.%s" % (g, i, "gif" if g in ("grpg", "grpj") else "png"),
                                                 colour(sum(map(ord, g)) % 90 + i))
    write("stickers/%s/group.txt" % g, ("%s|%d\n" % (name, price)).encode())
for i in range(1, 5):
    png("wallpapers/ac/%d.png" % i, colour(200 + i), 64)
png("nextmatch_gift.png", colour(300))
gif("g/12_heart_gifcc.gif", (220, 30, 60))
# The gesture a member copies in the verification selfie, by sex (PNG data under the .jpg name the app asks for)
for i, sex in enumerate(("M", "F")):
    png("gestures/%s.jpg" % sex, colour(400 + i), 64)
