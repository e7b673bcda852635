#!/usr/bin/env python3
"""Writes plain placeholder art: one solid-colour PNG per name.
usage: placeholder.py RRGGBB name [name ...]   (files go to src/main/res/drawable/NAME.png)"""
import os, struct, sys, zlib

def png(path, rgb, w=48, h=48):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

if __name__ == '__main__':
    rgb = bytes.fromhex(sys.argv[1])
    out = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'res', 'drawable')
    os.makedirs(out, exist_ok=True)
    for name in sys.argv[2:]:
        png(os.path.join(out, name + '.png'), rgb)
