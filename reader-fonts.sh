#!/usr/bin/env bash
# Copies the reader's built-in fonts (data/Prefs.kt FONTS) from the machine's fonts into
# OUTDIR/reader/fonts/<Name>.<ext>, the folder aapt2 packs next to src/main/assets, where the reader
# page finds them at /reader/fonts/. EB Garamond and OpenDyslexic are Debian's packages of those
# fonts (fonts-ebgaramond, fonts-opendyslexic); a font Debian does not package is a copy of one the
# machine has (fonts-dejavu-core, fonts-liberation), under the given name. fonts.css beside them
# declares each as a @font-face with its absolute URL, for the page to put into a book's styles.
# Run from anywhere:
#   bash reader-fonts.sh target/font-assets
set -euo pipefail
out=$(realpath -m "${1:?usage: reader-fonts.sh OUTDIR}")/reader/fonts
rm -rf "$out"; mkdir -p "$out"
F=/usr/share/fonts
# put NAME FILE...: copies the first FILE that exists, keeping its extension.
put() {
  local name=$1 f; shift
  for f in "$@"; do
    if [ -f "$f" ]; then
      cp "$f" "$out/$name.${f##*.}"
      echo "@font-face { font-family: \"$name\"; src: url(\"https://appassets.androidplatform.net/reader/fonts/${name// /%20}.${f##*.}\"); }" >> "$out/fonts.css"
      return
    fi
  done
  echo "reader-fonts.sh: no font for $name; apt-get install fonts-ebgaramond fonts-opendyslexic fonts-dejavu-core fonts-liberation" >&2
  exit 1
}
put "Literata" $F/truetype/dejavu/DejaVuSerif.ttf
put "EB Garamond" $F/opentype/ebgaramond/EBGaramond12-Regular.otf $F/truetype/dejavu/DejaVuSerif.ttf
put "Merriweather" $F/truetype/dejavu/DejaVuSerif.ttf
put "Lora" $F/truetype/liberation/LiberationSerif-Regular.ttf
put "Libre Baskerville" $F/truetype/liberation/LiberationSerif-Regular.ttf
put "Atkinson Hyperlegible" $F/truetype/dejavu/DejaVuSans.ttf
put "OpenDyslexic" $F/opentype/opendyslexic/OpenDyslexic-Regular.otf $F/truetype/dejavu/DejaVuSans.ttf
