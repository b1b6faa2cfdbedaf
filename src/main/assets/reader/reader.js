// The reader page. ReaderActivity calls the global SM and hears back through
// window.Android.post(json); foliate-js renders the books, pdf.js the PDFs.
import './vendor/foliate-js/view.js'
import { Overlayer } from './vendor/foliate-js/overlayer.js'
import { textWalker } from './vendor/foliate-js/text-walker.js'

const post = (type, detail = {}) => {
    try { window.Android.post(JSON.stringify({ type, ...detail })) }
    catch (e) { console.error(e) }
}
const wait = ms => new Promise(resolve => setTimeout(resolve, ms))

let view = null
let format = 'book'
let style = {}
let bars = false
let relocated = false
const annotations = new Map() // value (CFI) -> { value, color, kind }

// ---------- opening ----------

const drmError = message => Object.assign(new Error(message), { drm: true })

// The page gets a generic "book" format, so the kind of file is read from its bytes. The File is
// renamed with the extension foliate-js looks for.
const sniff = async (file, name) => {
    const head = new Uint8Array(await file.slice(0, 1024).arrayBuffer())
    const base = name.toLowerCase().replace(/\.[^.]*$/, '')
    if (head[0] === 0x50 && head[1] === 0x4b && head[2] === 0x03 && head[3] === 0x04) {
        const { configure, ZipReader, BlobReader, TextWriter } =
            await import('./vendor/foliate-js/vendor/zip.js')
        configure({ useWebWorkers: false })
        const zip = new ZipReader(new BlobReader(file))
        const entries = await zip.getEntries()
        const names = entries.map(e => e.filename)
        if (names.includes('META-INF/container.xml')) {
            if (names.includes('META-INF/rights.xml')) throw drmError('EPUB with rights.xml')
            const enc = entries.find(e => e.filename === 'META-INF/encryption.xml')
            if (enc) {
                const xml = await enc.getData(new TextWriter())
                const algorithms = [...xml.matchAll(/Algorithm="([^"]+)"/g)].map(m => m[1])
                    .filter(a => !/idpf\.org\/2008\/embedding|ns\.adobe\.com\/pdf\/enc#RC/.test(a))
                if (algorithms.length) throw drmError('Encrypted EPUB')
            }
            await zip.close()
            return new File([file], `${base}.epub`)
        }
        await zip.close()
        return new File([file], `${base}.${names.some(n => n.endsWith('.fb2')) ? 'fbz' : 'cbz'}`)
    }
    const text = new TextDecoder('latin1').decode(head)
    if (text.slice(60, 68) === 'BOOKMOBI' || text.slice(60, 68) === 'TEXtREAd') {
        // PalmDOC header of record 0: a non-zero encryption field means DRM.
        const record0 = new DataView(await file.slice(0, 82).arrayBuffer()).getUint32(78)
        const encryption = new DataView(await file.slice(record0, record0 + 16).arrayBuffer()).getUint16(12)
        if (encryption) throw drmError('Encrypted Mobipocket book')
        return new File([file], `${base}.mobi`)
    }
    if (/<FictionBook/.test(text)) return new File([file], `${base}.fb2`)
    return new File([file], name.toLowerCase())
}

const makeBook = async o => {
    if (o.format === 'pdf') {
        const { makePDF } = await import('./pdf-book.js')
        try { return await makePDF(o.url) }
        catch (e) { throw e?.name === 'PasswordException' ? drmError(e.message) : e }
    }
    const res = await fetch(o.url)
    if (!res.ok) throw new Error(`${res.status} ${res.statusText}`)
    const file = new File([await res.blob()], o.name)
    if (o.format === 'txt' || o.format === 'rtf') {
        const { makeTextBook } = await import('./text-book.js')
        return makeTextBook(file, o.format)
    }
    const { makeBook } = await import('./vendor/foliate-js/view.js')
    return makeBook(await sniff(file, o.name))
}

const one = x => !x ? '' : typeof x === 'string' ? x
    : Array.isArray(x) ? x.map(one).filter(s => s).join(', ')
    : typeof x.name !== 'undefined' ? one(x.name) : one(Object.values(x)[0])

const flatToc = (items, depth = 0) => (items ?? []).flatMap(item => [
    { label: one(item.label).trim(), href: item.href ?? null, depth },
    ...flatToc(item.subitems, depth + 1)])

const metadataOf = ({ metadata: m = {} }) => {
    const series = [].concat(m.belongsTo?.series ?? [])[0]
    return {
        title: one(m.title), author: one(m.author),
        description: one(m.description), series: one(series?.name),
        seriesIndex: series?.position != null && !isNaN(series.position) ? String(series.position) : '',
        subjects: [].concat(m.subject ?? []).map(one).filter(s => s),
    }
}

const sendCover = async book => {
    try {
        const blob = await book.getCover?.()
        if (!blob) return
        let data
        try {
            const bitmap = await createImageBitmap(blob)
            const scale = Math.min(1, 1200 / Math.max(bitmap.width, bitmap.height))
            const canvas = document.createElement('canvas')
            canvas.width = Math.round(bitmap.width * scale)
            canvas.height = Math.round(bitmap.height * scale)
            canvas.getContext('2d').drawImage(bitmap, 0, 0, canvas.width, canvas.height)
            data = canvas.toDataURL('image/jpeg', 0.85)
        } catch {
            data = await new Promise(resolve => {
                const reader = new FileReader()
                reader.onload = () => resolve(reader.result)
                reader.readAsDataURL(blob)
            })
        }
        post('cover', { data })
    } catch (e) { console.warn(e) }
}

// The saved place, else the saved fraction, else the start of the text. Each step that shows no
// page falls through to the next.
const start = async o => {
    if (o.lastLocation) try {
        if (view.resolveNavigation(o.lastLocation)) await view.init({ lastLocation: o.lastLocation })
    } catch (e) { console.warn(e) }
    if (!relocated && o.fraction > 0) try { await SM.goToFraction(o.fraction) }
    catch (e) { console.warn(e) }
    if (!relocated) await view.init({ showTextStart: true })
}

let watchdog = 0

async function open(o) {
    try {
        format = o.format
        style = o.style ?? {}
        applyPageStyle()
        for (const a of o.annotations ?? []) annotations.set(a.value, a)
        const book = await makeBook(o)
        view = document.createElement('foliate-view')
        document.body.prepend(view)
        wireView()
        await view.open(book)
        applyStyle()
        post('opened', {
            fixed: view.isFixedLayout, pdf: format === 'pdf', dir: book.dir ?? 'ltr',
            toc: flatToc(book.toc), ...metadataOf(book),
        })
        // A book that opened but never shows a page is reported as stuck.
        watchdog = setTimeout(() => relocated || post('error', { stuck: true, message: 'No page was shown' }), 20000)
        await start(o)
        if (o.wantCover) sendCover(book)
    } catch (e) {
        clearTimeout(watchdog)
        console.error(e)
        post('error', { drm: !!e?.drm, message: String(e?.message ?? e) })
    }
}

// ---------- style ----------

const COLORS = { yellow: '#ffd600', green: '#4cc864', blue: '#50a0ff', pink: '#ff6996', orange: '#ff9f28' }
const colorOf = c => COLORS[c] ?? (c || COLORS.yellow)
const GENERIC = new Set(['serif', 'sans-serif', 'monospace'])
// The built-in fonts' @font-face rules, packed beside the page by reader-fonts.sh; every book's
// styles start with them, so a built-in font name in fontFamily finds its file.
const BUILTIN_FONTS = await fetch('fonts/fonts.css').then(r => r.ok ? r.text() : '', () => '')

const bookCss = s => {
    const fonts = (s.customFonts ?? []).map(f =>
        `@font-face { font-family: "${f.name}"; src: url("${f.url}"); }`).join('\n')
    const family = !s.fontFamily ? 'serif'
        : GENERIC.has(s.fontFamily) ? s.fontFamily : `"${s.fontFamily}", serif`
    const own = s.publisher ? '' : `
    body *:not(a) { color: inherit !important; background-color: transparent !important; }
    body, body * { font-family: ${family} !important; }
    body :is(pre, code, kbd, samp, tt) { font-family: monospace !important; }
    p, li, blockquote, dd, div {
        line-height: ${s.lineHeight ?? 1.5} !important;
        text-align: ${s.justify ? 'justify' : 'start'} !important;
        hyphens: ${s.hyphenate ? 'auto' : 'manual'} !important;
        -webkit-hyphens: ${s.hyphenate ? 'auto' : 'manual'} !important;
    }
    p { margin-top: 0 !important; margin-bottom: ${s.paraSpacing ?? 0.6}em !important; }`
    return `${BUILTIN_FONTS}
${fonts}
    html { color-scheme: ${s.dark ? 'dark' : 'light'}; font-size: ${s.fontSize ?? 18}px !important; }
    html, body { background: ${s.bg ?? '#fff'} !important; color: ${s.fg ?? '#000'} !important; }
    a:any-link { color: ${s.link ?? 'inherit'} !important; }
    img, svg, video { max-width: 100%; }
    ::selection { background: color-mix(in srgb, ${s.link ?? '#1a5fb4'} 35%, transparent); }
    ${own}`
}

function applyPageStyle() {
    const root = document.documentElement.style
    root.setProperty('--bg', style.bg ?? '#fff')
    root.setProperty('--fg', style.fg ?? '#000')
    root.setProperty('--link', style.link ?? '#1a5fb4')
    root.colorScheme = style.dark ? 'dark' : 'light'
}

function applyStyle() {
    applyPageStyle()
    const r = view?.renderer
    if (!r) return
    if (view.isFixedLayout) {
        r.setAttribute('zoom', style.zoom || 'fit-page')
        view.classList.toggle('invert', format === 'pdf' && !!style.dark && !!style.invertFixed)
        view.style.paddingBottom = `${style.footerPad ?? 0}px`
        return
    }
    r.setAttribute('flow', style.flow === 'scrolled' ? 'scrolled' : 'paginated')
    r.toggleAttribute('animated', !!style.animated)
    r.setAttribute('gap', `${style.gap ?? 7}%`)
    r.setAttribute('margin', `${style.marginV ?? 30}px`)
    r.setAttribute('max-inline-size', `${style.maxInline ?? 720}px`)
    r.setAttribute('max-column-count', style.columns ?? 1)
    r.setStyles?.(bookCss(style))
}

// ---------- events from the view ----------

let lastSelection = ''
let annotationTapAt = 0

function wireView() {
    view.addEventListener('relocate', e => onRelocate(e.detail))
    view.addEventListener('load', e => onLoad(e.detail))
    view.addEventListener('external-link', e => {
        e.preventDefault()
        post('externalLink', { href: e.detail.href })
    })
    view.addEventListener('create-overlay', ({ detail: { index } }) => {
        for (const a of annotations.values()) {
            const resolved = view.resolveNavigation(a.value)
            if (resolved?.index === index) drawAnnotation(a)
        }
    })
    view.addEventListener('draw-annotation', ({ detail: { draw, annotation } }) => {
        const color = colorOf(annotation.color)
        if (annotation.kind === 'underline') draw(Overlayer.underline, { color })
        else draw(Overlayer.highlight, { color })
    })
    view.addEventListener('show-annotation', ({ detail: { value } }) => {
        if (!annotations.has(value)) return
        annotationTapAt = performance.now()
        post('annotationTap', { value })
    })
}

const visibleText = range => {
    try { return (range?.toString() ?? '').replace(/\s+/g, ' ').trim().slice(0, 200) }
    catch { return '' }
}

// The activity counts every report as a move, so a burst of reports (a section laying itself out
// again as fonts and styles settle) is sent once, when it has ended or after a second at most, and
// repeats are dropped.
let relocateTimer = 0
let burstStart = 0
let lastReport = ''

function onRelocate(loc) {
    // A section reports a place before its pages are laid out; that one has no fraction.
    if (!Number.isFinite(loc.fraction)) return
    relocated = true
    const r = view.renderer
    const fixed = view.isFixedLayout
    const sections = loc.section?.total ?? view.book.sections.length
    const index = loc.section?.current ?? 0
    let screen = 1, screens = 1, screensExact = true
    if (!fixed && r.scrolled) {
        screens = Math.max(1, Math.ceil(r.viewSize / r.size))
        screen = Math.min(screens, Math.floor(r.start / r.size) + 1)
        screensExact = false
    } else if (!fixed) {
        screens = Math.max(1, r.pages - 2)
        screen = Math.min(screens, Math.max(1, r.page))
    }
    const report = {
        cfi: loc.cfi,
        // Fixed pages count from the first to the last, as the fast PDF viewer does.
        fraction: fixed ? (sections > 1 ? index / (sections - 1) : 0) : loc.fraction ?? 0,
        section: index, sections,
        loc: loc.location?.current ?? 0, locTotal: loc.location?.total ?? 0,
        timeSection: loc.time?.section ?? 0,
        chapter: loc.tocItem?.label ?? '',
        excerpt: visibleText(loc.range),
        screen, screens, screensExact,
    }
    const now = performance.now()
    if (!relocateTimer) burstStart = now
    clearTimeout(relocateTimer)
    relocateTimer = setTimeout(() => {
        relocateTimer = 0
        const json = JSON.stringify(report)
        if (json !== lastReport) post('relocate', report)
        lastReport = json
    }, Math.max(0, Math.min(200, burstStart + 1000 - now)))
}

function onLoad({ doc, index }) {
    const win = doc.defaultView
    let selectedAtDown = false
    doc.addEventListener('pointerdown', () => selectedAtDown = !!lastSelection)
    doc.addEventListener('click', e => {
        if (e.defaultPrevented) return // a link
        if (selectedAtDown) return
        const frame = win.frameElement
        const rect = frame?.getBoundingClientRect() ?? { left: 0, top: 0, width: 1 }
        const scale = frame?.offsetWidth ? rect.width / frame.offsetWidth : 1
        const x = rect.left + e.clientX * scale, y = rect.top + e.clientY * scale
        // Let the overlayer's hit test, which listens after this one, claim the tap first.
        setTimeout(() => performance.now() - annotationTapAt < 300 || tap(x, y))
    })
    let timer
    doc.addEventListener('selectionchange', () => {
        clearTimeout(timer)
        timer = setTimeout(() => onSelection(doc, index), 300)
    })
    for (const type of ['touchstart', 'touchmove', 'touchend'])
        win.addEventListener(type, blockSwipe, { capture: true, passive: true })
    watchSwipes(win)
}

function onSelection(doc, index) {
    if (tts.on) return
    const sel = doc.getSelection()
    const text = sel && !sel.isCollapsed && sel.rangeCount ? sel.toString().trim() : ''
    if (!text) {
        if (lastSelection) { lastSelection = ''; post('selection', { text: '', cfi: '' }) }
        return
    }
    if (text === lastSelection) return
    lastSelection = text
    // Fixed-layout text (a PDF's text layer) can be copied or looked up, not highlighted.
    let cfi = ''
    if (!view.isFixedLayout) try { cfi = view.getCFI(index, sel.getRangeAt(0)) } catch (e) { console.warn(e) }
    post('selection', { text, cfi })
}

// The curl and fade turns leave dragging to the activity, so the paginator's own swipe is held back.
function blockSwipe(e) {
    if (style.noSwipe && view && !view.isFixedLayout) e.stopPropagation()
}
for (const type of ['touchstart', 'touchmove', 'touchend'])
    addEventListener(type, blockSwipe, { capture: true, passive: true })

// Fixed layouts have no swipe of their own, and the fade turn holds the paginator's back: there a
// quick horizontal swipe at normal zoom turns the page.
function watchSwipes(win) {
    let x0, y0, t0
    win.addEventListener('touchstart', e => {
        const t = e.changedTouches[0]
        x0 = t.screenX; y0 = t.screenY; t0 = e.timeStamp
    }, { capture: true, passive: true })
    win.addEventListener('touchend', e => {
        const t = e.changedTouches[0]
        const dx = t.screenX - x0, dy = t.screenY - y0
        if (!view.isFixedLayout && style.turn !== 'fade') return
        if ((visualViewport?.scale ?? 1) > 1.01 || e.timeStamp - t0 > 600) return
        if (Math.abs(dx) > 60 && Math.abs(dx) > 2 * Math.abs(dy))
            turn((dx < 0) === (view.book.dir !== 'rtl') ? 1 : -1)
    }, { capture: true, passive: true })
}

// Margin taps land on the page itself rather than in a section's frame.
document.addEventListener('click', e => {
    if (e.target.closest?.('foliate-view') || e.target === document.body || e.target === document.documentElement)
        tap(e.clientX, e.clientY)
})

// ---------- taps and turns ----------

const zoneOf = (fx, fy) => {
    if (style.tapLayout === 'updown') return fy < 1 / 3 ? 'top' : fy > 2 / 3 ? 'bottom' : 'middle'
    return fx < 1 / 3 ? 'left' : fx > 2 / 3 ? 'right' : 'middle'
}

const directionOf = zone => {
    const rtl = view?.book?.dir === 'rtl'
    switch (style.tapLayout) {
        case 'updown': return zone === 'top' ? -1 : zone === 'bottom' ? 1 : 0
        case 'forward': return zone === 'middle' ? 0 : 1
        case 'mirror': return zone === 'left' ? 1 : zone === 'right' ? -1 : 0
        default: return zone === 'left' ? (rtl ? 1 : -1) : zone === 'right' ? (rtl ? -1 : 1) : 0
    }
}

function tap(x, y) {
    if (!view) return
    if (auto.on) { post('autoTap'); return }
    const zone = zoneOf(x / innerWidth, y / innerHeight)
    post('tap', { zone })
    // While the bars are up a tap only hides them.
    if (bars) return
    const dir = directionOf(zone)
    if (dir) turn(dir)
}

const step = d => d > 0 ? view.next() : view.prev()

async function turn(d) {
    if (!view) return
    const r = view.renderer
    if (style.turn === 'curl' && !view.isFixedLayout && !r.scrolled) {
        post('curl', { dir: d })
        return
    }
    if (style.turn === 'fade') {
        view.classList.add('fading')
        await wait(140)
        await quietly(() => step(d))
        view.classList.remove('fading')
        return
    }
    await step(d)
}

// Turns with the paginator's slide switched off.
async function quietly(f) {
    const r = view.renderer
    const animated = r.hasAttribute('animated')
    if (animated) r.removeAttribute('animated')
    try { await f() } finally { if (animated) r.setAttribute('animated', '') }
}

async function turnNow(d) {
    if (!view) return post('turned', { moved: false })
    const before = view.lastLocation?.cfi
    try { await quietly(() => step(d)) } catch (e) { console.warn(e) }
    post('turned', { moved: view.lastLocation?.cfi !== before })
}

// ---------- annotations ----------

function drawAnnotation(a) {
    view?.addAnnotation(a).catch(e => console.warn(e))
}

function addAnnotation(a) {
    annotations.set(a.value, a)
    drawAnnotation(a)
}

function removeAnnotation(value) {
    const a = annotations.get(value) ?? { value }
    annotations.delete(value)
    view?.deleteAnnotation(a).catch(e => console.warn(e))
}

function setAnnotations(list) {
    for (const value of [...annotations.keys()]) removeAnnotation(value)
    for (const a of list ?? []) addAnnotation(a)
}

// ---------- search ----------

let searchRun = 0

async function search(query) {
    const run = ++searchRun
    if (!view) return
    try {
        for await (const result of view.search({ query })) {
            if (run !== searchRun) return
            if (result === 'done') break
            if (result.progress != null) post('searchProgress', { progress: result.progress })
            if (result.subitems) post('searchResults', {
                results: result.subitems.map(({ cfi, excerpt }) => ({
                    cfi, label: result.label ?? '', ...excerpt })),
            })
        }
    } catch (e) { console.warn(e) }
    if (run === searchRun) post('searchDone')
}

function clearSearch() {
    searchRun++
    view?.clearSearch()
}

// ---------- auto-scroll ----------
// The speed is in lines a minute. A scrolled book glides; a paginated one shows a guide line that
// sweeps down the page and turns it at the bottom.

const auto = { on: false, paused: false, speed: 30, last: 0, pos: 0, busy: false, run: 0, told: 0 }
const autoLine = () => document.getElementById('autoline')
const linePx = () => (style.fontSize ?? 18) * (style.lineHeight ?? 1.5)

function autoStart(speed) {
    if (!view || view.isFixedLayout) return
    const run = auto.run + 1
    Object.assign(auto, { on: true, paused: false, speed, last: 0, busy: false, run })
    auto.pos = view.renderer.scrolled ? view.renderer.start : 0
    autoLine().style.display = view.renderer.scrolled ? 'none' : 'block'
    requestAnimationFrame(now => autoFrame(now, run))
}

async function autoFrame(now, run) {
    if (!auto.on || run !== auto.run) return
    const dt = auto.last ? now - auto.last : 0
    auto.last = now
    if (!auto.paused && !auto.busy) {
        const r = view.renderer
        const px = dt * auto.speed * linePx() / 60000
        if (r.scrolled) {
            auto.pos += px
            if (r.viewSize - r.end > 2) {
                r.containerPosition = auto.pos
                // The paginator reports a place only once scrolling rests; a tiny step makes it
                // report now and then while the page glides.
                if (now - auto.told > 1000) { auto.told = now; quietly(() => r.next(0.01)) }
            }
            else await autoAdvance(() => quietly(() => view.next()))
        } else {
            const top = style.marginV ?? 30, bottom = innerHeight - top
            auto.pos += px
            autoLine().style.transform = `translateY(${top + auto.pos}px)`
            if (top + auto.pos >= bottom) await autoAdvance(() => quietly(() => view.next()))
        }
    }
    requestAnimationFrame(t => autoFrame(t, run))
}

async function autoAdvance(f) {
    auto.busy = true
    const before = view.lastLocation?.cfi
    await f()
    auto.busy = false
    if (view.lastLocation?.cfi === before) { autoStop(); post('autoEnd'); return }
    auto.pos = view.renderer.scrolled ? view.renderer.start : 0
}

function autoStop() {
    auto.on = false
    autoLine().style.display = 'none'
}

// ---------- read aloud ----------
// Sentences go to the activity in blocks; each carries a mark that the activity sends back when it
// is spoken, and the page then highlights that sentence. Marks map to CFIs, so later sections are
// read from documents of their own and shown when their first mark comes back.

const tts = { on: false, engine: null, index: -1, seq: 0, marks: new Map() }

const parseSSML = ssml => {
    const doc = new DOMParser().parseFromString(ssml, 'application/xml')
    const out = []
    let cur = { mark: null, text: '' }
    const push = () => { if (cur.text.trim()) out.push({ mark: cur.mark, text: cur.text.replace(/\s+/g, ' ').trim() }) }
    const walk = node => {
        for (const n of node.childNodes) {
            if (n.nodeType === 3 || n.nodeType === 4) cur.text += n.nodeValue
            else if (n.nodeType !== 1) continue
            else if (n.localName === 'mark') { push(); cur = { mark: n.getAttribute('name'), text: '' } }
            else if (n.localName === 'break') cur.text += ' '
            else walk(n)
        }
    }
    walk(doc.documentElement)
    push()
    return out
}

async function ttsEngine(doc, index) {
    const { TTS } = await import('./vendor/foliate-js/tts.js')
    // The sentence splitter needs a language.
    doc.documentElement.lang ||= view.language?.canonical || navigator.language || 'en'
    let captured = null
    tts.engine = new TTS(doc, textWalker, range => captured = range, 'sentence')
    tts.engine.rangeOf = name => { captured = null; tts.engine.setMark(name); return captured }
    tts.index = index
}

// Mark names restart with every paragraph and their ranges are known only until the next one is
// taken, so each paragraph's marks are made unique and turned into CFIs at once.
function ttsCollect(ssml, out) {
    const seq = ++tts.seq
    for (const s of parseSSML(ssml)) {
        const range = s.mark != null ? tts.engine.rangeOf(s.mark) : null
        const mark = range ? `${seq}.${s.mark}` : null
        if (mark) tts.marks.set(mark, view.getCFI(tts.index, range))
        out.push({ text: s.text, mark })
    }
}

const nextLinear = index => {
    const { sections } = view.book
    for (let i = index + 1; i < sections.length; i++)
        if (sections[i].linear !== 'no' && sections[i].createDocument) return i
    return null
}

// Gathers a few paragraphs (at least five sentences, or up to the end of the book).
async function ttsFill(first) {
    const sentences = []
    if (first) ttsCollect(first, sentences)
    while (sentences.length < 5) {
        let ssml = tts.engine.next()
        while (!ssml) {
            if (sentences.length) return post('ttsBlock', { sentences })
            const next = nextLinear(tts.index)
            if (next == null) return post('ttsEnd', {})
            await ttsEngine(await view.book.sections[next].createDocument(), next)
            if (!tts.on) return
            ssml = tts.engine.next()
        }
        ttsCollect(ssml, sentences)
    }
    post('ttsBlock', { sentences })
}

async function ttsStart(fromSelection) {
    ttsStop()
    if (!view || view.isFixedLayout) return post('ttsEnd', { unsupported: true })
    tts.on = true
    const { doc, index } = view.renderer.getContents()[0] ?? {}
    if (!doc) return post('ttsEnd', {})
    await ttsEngine(doc, index)
    const sel = doc.getSelection()
    const range = fromSelection && sel?.rangeCount && !sel.isCollapsed ? sel.getRangeAt(0)
        : view.lastLocation?.range
    sel?.removeAllRanges()
    let first = null
    if (range) try { first = tts.engine.from(range) } catch (e) { console.warn(e) }
    await ttsFill(first)
}

async function ttsNext() {
    if (tts.on && tts.engine) await ttsFill(null)
}

async function ttsMark(mark) {
    const cfi = tts.marks.get(mark)
    if (!tts.on || !cfi) return
    const { index, anchor } = view.resolveNavigation(cfi)
    let contents = view.renderer.getContents()[0]
    if (contents?.index !== index) {
        await view.renderer.goTo({ index, anchor })
        contents = view.renderer.getContents()[0]
        if (contents?.index !== index) return
    }
    const range = anchor(contents.doc)
    contents.overlayer?.remove('tts')
    contents.overlayer?.add('tts', range, Overlayer.highlight, { color: style.link ?? '#1a5fb4' })
    const visible = view.lastLocation?.range
    let shown = false
    try {
        shown = visible && range.compareBoundaryPoints(Range.START_TO_START, visible) >= 0
            && range.compareBoundaryPoints(Range.END_TO_END, visible) <= 0
    } catch {}
    if (!shown) await view.renderer.scrollToAnchor(range)
}

function ttsStop() {
    tts.on = false
    tts.engine = null
    tts.marks.clear()
    for (const { overlayer } of view?.renderer?.getContents?.() ?? []) overlayer?.remove('tts')
}

// ---------- the bridge ----------

const SM = {
    open,
    setStyle(s) { style = s ?? {}; applyStyle() },
    turn,
    turnNow,
    goTo: target => view?.goTo(target),
    goToFraction(f) {
        if (!view) return
        if (view.isFixedLayout) return view.goTo(Math.round(f * (view.book.sections.length - 1)))
        return view.goToFraction(f)
    },
    // A 0-based page: the page index of a fixed layout, else the location number (loc).
    goToPage(i) {
        if (!view) return
        if (view.isFixedLayout) return view.goTo(Math.max(0, Math.min(i, view.book.sections.length - 1)))
        const total = view.book.sections.reduce((sum, s) => sum + (s.linear !== 'no' && s.size > 0 ? s.size : 0), 0)
        return view.goToFraction(total ? Math.min(1, i * 1500 / total) : 0)
    },
    back: () => view?.history.back(),
    tapAt: (x, y) => tap(x * innerWidth, y * innerHeight),
    setBars(b) { bars = !!b },
    clearSelection() {
        lastSelection = ''
        for (const { doc } of view?.renderer?.getContents?.() ?? []) doc?.getSelection()?.removeAllRanges()
    },
    addAnnotation,
    removeAnnotation,
    setAnnotations,
    search,
    clearSearch,
    autoStart,
    autoSpeed(n) { auto.speed = n },
    autoPause() { auto.paused = true },
    autoResume() { auto.paused = false; auto.last = 0 },
    autoStop,
    ttsStart,
    ttsNext,
    ttsMark,
    ttsStop,
}

window.SM = SM
post('ready')
