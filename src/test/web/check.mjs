// Drives the reader page in headless Chromium, with window.Android.post standing in for the
// activity's bridge, through the calls ReaderActivity makes. Usage (see run.sh):
//   node check.mjs http://127.0.0.1:PORT SHOTS_DIR
import { chromium } from 'playwright-core'

const [base, shots] = process.argv.slice(2)
const style = {
    bg: '#f8f4ea', fg: '#2a2622', link: '#8a4b12', dark: false, fontFamily: 'serif', fontSize: 18,
    lineHeight: 1.5, paraSpacing: 0.6, justify: true, hyphenate: true, marginV: 46, gap: 7,
    maxInline: 720, columns: 1, flow: 'paginated', animated: true, turn: 'slide', noSwipe: false,
    tapLayout: 'sides', publisher: false, customFonts: [], invertFixed: false, footerPad: 26,
    zoom: 'fit-width',
}
const books = [
    { name: 'test.epub', format: 'book', query: 'lighthouse', text: true, cover: true, title: 'The Lighthouse Test' },
    { name: 'test.cbz', format: 'book', fixed: true, cover: true },
    { name: 'test.pdf', format: 'pdf', fixed: true, query: 'lighthouse', cover: true },
    { name: 'test.txt', format: 'txt', query: 'lighthouse', text: true },
    { name: 'test.rtf', format: 'rtf', query: 'lighthouse', text: true },
]

let passed = 0, failed = 0
const check = (label, ok, detail = '') => {
    if (ok) passed++; else failed++
    console.log(`${ok ? 'ok  ' : 'FAIL'} ${label}${ok ? '' : ` ${detail}`}`)
}

const browser = await chromium.launch({
    executablePath: process.env.CHROMIUM ?? '/usr/bin/chromium',
    args: ['--no-sandbox', '--disable-gpu', '--disable-quic', '--no-first-run',
        '--disable-background-networking', '--disable-component-update', '--disable-sync'],
})
for (const b of books) {
    const page = await browser.newPage({ viewport: { width: 412, height: 780 }, deviceScaleFactor: 2 })
    await page.addInitScript(() => {
        window.events = []
        window.Android = { post: s => window.events.push(JSON.parse(s)) }
    })
    const problems = []
    page.on('pageerror', e => problems.push(String(e)))
    // Waits for an event of this type posted after `from` events, optionally matching `test`.
    const next = async (type, from, test = () => true, ms = 15000) => {
        const handle = await page.waitForFunction(([type, from, test]) =>
            window.events.slice(from).find(e => e.type === type && new Function('e', `return ${test}`)(e)),
        [type, from, String(test).replace(/^e\s*=>\s*/, '')], { timeout: ms }).catch(() => null)
        return handle ? handle.jsonValue() : null
    }
    const count = () => page.evaluate(() => window.events.length)
    const call = async (js, type, test) => { const n = await count(); await page.evaluate(js); return type ? next(type, n, test) : null }
    const last = type => page.evaluate(t => window.events.filter(e => e.type === t).at(-1), type)
    const tag = b.name

    await page.goto(`${base}/reader/index.html`)
    check(`${tag}: ready`, !!await next('ready', 0))
    const payload = { url: `${base}/book/${b.name}`, name: b.name, format: b.format, size: 0, style,
        annotations: [], lastLocation: null, fraction: 0, wantCover: true }
    const opened = await call(`SM.open(${JSON.stringify(payload)})`, 'opened')
    check(`${tag}: opened`, opened && opened.fixed === !!b.fixed && Array.isArray(opened.toc),
        JSON.stringify(opened ?? await last('error')))
    if (b.title) check(`${tag}: title and author`, opened?.title === b.title && opened?.author === 'Ada Keeper', opened?.title)
    const first = await next('relocate', 0)
    check(`${tag}: relocate`, first && first.cfi && first.sections > 0, JSON.stringify(first))
    if (b.cover) check(`${tag}: cover`, (await next('cover', 0))?.data?.startsWith('data:image/'))
    await page.waitForTimeout(600)
    await page.screenshot({ path: `${shots}/${tag}-open.png` })

    const turned = await call('SM.turn(1)', 'relocate', e => e.cfi !== undefined)
    check(`${tag}: turn forward`, turned && turned.cfi !== first.cfi, JSON.stringify(turned))
    await page.waitForTimeout(500)
    await page.screenshot({ path: `${shots}/${tag}-turned.png` })
    check(`${tag}: turnNow back`, (await call('SM.turnNow(-1)', 'turned'))?.moved === true)
    await page.waitForTimeout(400) // reports of a quick back-and-forth are merged
    check(`${tag}: tap middle`, (await call('SM.tapAt(0.5, 0.5)', 'tap'))?.zone === 'middle')
    check(`${tag}: tap right turns`, !!await call('SM.tapAt(0.95, 0.5)', 'relocate'))
    if (!b.fixed) {
        await page.evaluate(s => SM.setStyle({ ...s, turn: 'curl', animated: false, noSwipe: true }), style)
        check(`${tag}: curl turn`, (await call('SM.turn(1)', 'curl'))?.dir === 1)
        await page.evaluate(s => SM.setStyle(s), style)
    }
    await page.waitForTimeout(400) // the paginator ignores jumps while a turn is settling
    check(`${tag}: goToPage`, !!await call('SM.goToPage(0)', 'relocate', `e.fraction <= ${first?.fraction ?? 0}`))
    check(`${tag}: goToFraction`, !!await call('SM.goToFraction(1)', 'relocate', e => e.fraction > 0.9))
    check(`${tag}: back`, !!await call('SM.back()', 'relocate', `e.fraction <= ${first?.fraction ?? 0}`))

    if (b.query) {
        const n = await count()
        await page.evaluate(q => SM.search(q), b.query)
        const done = await next('searchDone', n)
        const results = (await page.evaluate(n => window.events.slice(n), n))
            .filter(e => e.type === 'searchResults').flatMap(e => e.results)
        check(`${tag}: search`, done && results.length > 0 && results[0].match.toLowerCase() === b.query,
            JSON.stringify(results[0]))
        if (results.length) {
            check(`${tag}: goTo a hit`, !!await call(`SM.goTo(${JSON.stringify(results.at(-1).cfi)})`, 'relocate'))
            if (b.text) {
                await page.evaluate(cfi => SM.addAnnotation({ value: cfi, color: 'yellow', kind: 'highlight' }), results.at(-1).cfi)
                await page.waitForTimeout(300)
                await page.screenshot({ path: `${shots}/${tag}-hit.png` })
            }
        }
        await page.evaluate(() => SM.clearSearch())
    }
    if (b.text) {
        check(`${tag}: built-in fonts`, await page.frames().at(-1).evaluate(() =>
            [...document.fonts].some(f => f.family.replace(/"/g, '') === 'Literata')))
        // A selection made in the section's frame comes back with its text and CFI.
        const before = await count()
        await page.frames().at(-1).evaluate(() => {
            const range = document.createRange()
            range.selectNodeContents(document.querySelector('p, div'))
            getSelection().removeAllRanges()
            getSelection().addRange(range)
        })
        const sel = await next('selection', before, e => e.text.length > 0)
        check(`${tag}: selection`, sel?.text && sel.cfi.startsWith('epubcfi('), JSON.stringify(sel))
        await page.evaluate(() => SM.clearSelection())
        const block = await call('SM.ttsStart(false)', 'ttsBlock')
        const mark = block?.sentences?.find(s => s.mark)?.mark
        check(`${tag}: read aloud block`, block?.sentences?.length > 0 && !!mark, JSON.stringify(block))
        if (mark) await page.evaluate(m => SM.ttsMark(m), mark)
        const n = await count()
        await page.evaluate(() => SM.ttsNext())
        check(`${tag}: read aloud next`, !!(await next('ttsBlock', n, () => true, 5000) ?? await next('ttsEnd', n, () => true, 1000)))
        await page.waitForTimeout(300)
        await page.screenshot({ path: `${shots}/${tag}-tts.png` })
        await page.evaluate(() => SM.ttsStop())
        await page.evaluate(() => SM.autoStart(120))
        check(`${tag}: auto-scroll tap`, !!await call('SM.tapAt(0.5, 0.5)', 'autoTap'))
        await page.evaluate(() => SM.autoStop())
    } else {
        check(`${tag}: read aloud unsupported`, (await call('SM.ttsStart(false)', 'ttsEnd'))?.unsupported === true)
    }
    const errors = await page.evaluate(() => window.events.filter(e => e.type === 'error' || e.type === 'jsError'))
    check(`${tag}: no errors`, !errors.length && !problems.length, JSON.stringify([...errors, ...problems]))
    await page.close()
}
await browser.close()
console.log(`${passed} passed, ${failed} failed`)
process.exit(failed ? 1 : 0)
