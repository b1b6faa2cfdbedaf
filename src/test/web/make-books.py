"""Writes the small test books for the reader page check (EPUB, CBZ, PDF, TXT, RTF) into a folder."""
import struct, sys, zlib, zipfile
from pathlib import Path

out = Path(sys.argv[1]); out.mkdir(parents=True, exist_ok=True)
WORDS = ("the keeper climbed the stairs of the old lighthouse while the sea kept on with its long "
         "grey work and the gulls argued over the harbour wall").split()

def para(i, n=60):
    return " ".join(WORDS[(i * 7 + k) % len(WORDS)] for k in range(n)).capitalize() + "."

def png(w, h, colour):
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for x in range(w):
            raw += bytes(colour) if (x // 40 + y // 40) % 2 else b"\xf0\xf0\xf0"
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(raw))) + chunk(b"IEND", b""))

# EPUB: two chapters, a nav document and a cover image.
xhtml = lambda title, body: ('<?xml version="1.0" encoding="utf-8"?><html xmlns="http://www.w3.org/1999/xhtml" '
    f'xmlns:epub="http://www.idpf.org/2007/ops" lang="en"><head><title>{title}</title></head><body>{body}</body></html>')
with zipfile.ZipFile(out / "test.epub", "w") as z:
    z.writestr(zipfile.ZipInfo("mimetype"), "application/epub+zip")
    z.writestr("META-INF/container.xml", '<?xml version="1.0"?><container version="1.0" '
        'xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile '
        'full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>')
    z.writestr("OEBPS/content.opf", '<?xml version="1.0" encoding="utf-8"?><package xmlns="http://www.idpf.org/2007/opf" '
        'version="3.0" unique-identifier="id"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/">'
        '<dc:identifier id="id">urn:uuid:1b2c3d4e-0000-4000-8000-000000000001</dc:identifier>'
        '<dc:title>The Lighthouse Test</dc:title><dc:creator>Ada Keeper</dc:creator><dc:language>en</dc:language>'
        '<dc:description>A book made for the reader check.</dc:description>'
        '<meta property="dcterms:modified">2026-12-16T00:00:00Z</meta></metadata><manifest>'
        '<item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>'
        '<item id="c1" href="c1.xhtml" media-type="application/xhtml+xml"/>'
        '<item id="c2" href="c2.xhtml" media-type="application/xhtml+xml"/>'
        '<item id="cover" href="cover.png" media-type="image/png" properties="cover-image"/>'
        '</manifest><spine><itemref idref="c1"/><itemref idref="c2"/></spine></package>')
    z.writestr("OEBPS/nav.xhtml", xhtml("Contents", '<nav epub:type="toc"><ol><li><a href="c1.xhtml">One</a></li>'
        '<li><a href="c2.xhtml">Two</a></li></ol></nav>'))
    for n in (1, 2):
        body = f"<h1>Chapter {n}</h1>" + "".join(f"<p>{para(i + n * 40)}</p>" for i in range(30))
        z.writestr(f"OEBPS/c{n}.xhtml", xhtml(f"Chapter {n}", body))
    z.writestr("OEBPS/cover.png", png(300, 450, (40, 90, 160)))

# CBZ: two generated pages.
with zipfile.ZipFile(out / "test.cbz", "w") as z:
    z.writestr("page01.png", png(400, 600, (200, 60, 60)))
    z.writestr("page02.png", png(400, 600, (60, 160, 60)))

# PDF: two pages of Helvetica text, with the xref table computed.
objs = ["<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R 5 0 R] /Count 2 >>"]
for n, pos in ((1, 3), (2, 5)):
    text = f"BT /F1 24 Tf 72 700 Td (Page {n} of the lighthouse PDF) Tj ET".encode()
    objs += [f"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents {pos + 1} 0 R "
             "/Resources << /Font << /F1 7 0 R >> >> >>",
             f"<< /Length {len(text)} >>\nstream\n{text.decode()}\nendstream"]
objs.append("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
pdf, offsets = bytearray(b"%PDF-1.4\n"), []
for i, o in enumerate(objs, 1):
    offsets.append(len(pdf)); pdf += f"{i} 0 obj\n{o}\nendobj\n".encode()
xref = len(pdf)
pdf += f"xref\n0 {len(objs) + 1}\n0000000000 65535 f \n".encode()
pdf += "".join(f"{o:010d} 00000 n \n" for o in offsets).encode()
pdf += f"trailer\n<< /Size {len(objs) + 1} /Root 1 0 R >>\nstartxref\n{xref}\n%%EOF\n".encode()
(out / "test.pdf").write_bytes(bytes(pdf))

# TXT: chapters with hard-wrapped paragraphs.
txt = []
for n in (1, 2, 3):
    txt.append(f"Chapter {n}\n")
    for i in range(12):
        words = para(i + n * 20).split()
        txt.append("\n".join(" ".join(words[k:k + 12]) for k in range(0, len(words), 12)) + "\n")
(out / "test.txt").write_text("\n".join(txt), encoding="utf-8")

# RTF: a heading and two paragraphs with bold and a non-ASCII character.
(out / "test.rtf").write_text("{\\rtf1\\ansi\\ansicpg1252\\deff0{\\fonttbl{\\f0 Times New Roman;}}\\f0\\fs24 "
    "Chapter 1\\par " + para(1) + " \\b Bold lighthouse\\b0  caf\\'e9.\\par "
    + "".join(para(i) + "\\par " for i in range(2, 12)) + "}", encoding="ascii")
