#!/usr/bin/env bash
# Copies the engines that the reader page (src/main/assets/reader) loads from node_modules into
# OUTDIR/reader/vendor, the folder aapt2 packs next to src/main/assets. Run from anywhere:
#   bash reader-vendor.sh target/vendor-assets
set -euo pipefail
out=$(realpath -m "${1:?usage: reader-vendor.sh OUTDIR}")
cd "$(dirname "$0")"

# npm records what it installed in node_modules/.package-lock.json; a newer lock means stale.
if [ ! -f node_modules/.package-lock.json ] || [ package-lock.json -nt node_modules/.package-lock.json ]; then
  npm ci --no-audit --no-fund --omit=optional
fi

vendor=$out/reader/vendor
rm -rf "$vendor"
# copy PACKAGE DEST FILE... : each FILE (or folder) keeps its path inside the package.
copy() {
  local from=node_modules/$1 to=$vendor/$2 f
  shift 2
  for f in "$@"; do
    mkdir -p "$(dirname "$to/$f")"
    cp -R "$from/$f" "$to/$f"
  done
}
copy foliate-js foliate-js LICENSE view.js epubcfi.js progress.js overlayer.js text-walker.js \
  paginator.js fixed-layout.js epub.js mobi.js fb2.js comic-book.js search.js tts.js \
  vendor/zip.js vendor/fflate.js
# foliate-js ships zip.js and fflate prebuilt in its vendor folder without their notices.
cp node_modules/@zip.js/zip.js/LICENSE "$vendor/foliate-js/vendor/LICENSE-zip.js"
cp node_modules/fflate/LICENSE "$vendor/foliate-js/vendor/LICENSE-fflate"
copy construct-style-sheets-polyfill construct-style-sheets-polyfill LICENSE.md dist/adoptedStyleSheets.js
copy pdfjs-dist pdfjs LICENSE legacy/build/pdf.min.mjs legacy/build/pdf.worker.min.mjs \
  cmaps standard_fonts wasm iccs
copy rtf.js rtf.js LICENSE dist/WMFJS.bundle.min.js dist/EMFJS.bundle.min.js \
  dist/RTFJS.bundle.min.js dist/RTFJS.bundle.min.js.LICENSE.txt
