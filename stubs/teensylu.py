#!/usr/bin/env python3
"""Stand-in for a Teensylu board: an AT90USB1286 with an AVR109 bootloader on a pseudo-terminal.
Usage: teensylu.py LINK IMAGE -- LINK is the port's path, IMAGE gets the flash after each write."""
import os, pty, sys, tty

link, image = sys.argv[1:3]
master, slave = pty.openpty()  # our slave side stays open, so the port outlives each user
tty.setraw(slave)
if os.path.lexists(link):
    os.remove(link)
os.symlink(os.ttyname(slave), link)
flash = bytearray(b"\xff" * 0x20000)
addr = 0

def read(n):
    data = b""
    while len(data) < n:
        data += os.read(master, n - len(data))
    return data

def number(n):
    return int.from_bytes(read(n), "big")

while True:
    c, reply = read(1), b"\r"
    if c == b"\x1b":  # wake-up, no answer
        continue
    elif c == b"S":
        reply = b"AVRBOOT"
    elif c in b"Vv":
        reply = b"10"
    elif c == b"p":
        reply = b"S"
    elif c == b"a":
        reply = b"Y"
    elif c == b"b":
        reply = b"Y\x01\x00"
    elif c == b"t":
        reply = b"\x44\x00"
    elif c == b"T":
        read(1)
    elif c == b"s":
        reply = b"\x82\x97\x1e"
    elif c in b"AH":
        addr = number(2 if c == b"A" else 3) * 2
    elif c in b"Bg":
        size = number(2)
        read(1)  # memory type: flash only
        if c == b"B":
            flash[addr:addr + size] = read(size)
            with open(image, "wb") as f:
                f.write(flash.rstrip(b"\xff"))
        else:
            reply = bytes(flash[addr:addr + size])
        addr += size
    elif c not in b"PLE":
        reply = b"?"
    os.write(master, reply)
