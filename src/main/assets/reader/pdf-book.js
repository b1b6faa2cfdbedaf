// A PDF opened with pdf.js, shaped as a pre-paginated foliate-js book: each page is a section
// drawn on a canvas with a text layer for selection, and its text serves search.
// The legacy build carries polyfills for what older Android WebViews lack.
import * as pdfjsLib from './vendor/pdfjs/legacy/build/pdf.min.mjs'

const dir = new URL('./vendor/pdfjs/', import.meta.url).href
pdfjsLib.GlobalWorkerOptions.workerSrc = `${dir}legacy/build/pdf.worker.min.mjs`

// The parts of pdf.js's text layer rules that place the transparent, selectable text.
const PAGE_CSS = `
html, body { margin: 0; padding: 0; overflow: hidden; background: #fff; }
#canvas canvas { display: block; }
.textLayer { position: absolute; inset: 0; overflow: clip; line-height: 1; text-align: initial;
  transform-origin: 0 0; --min-font-size: 1;
  --text-scale-factor: calc(var(--total-scale-factor) * var(--min-font-size));
  --min-font-size-inv: calc(1 / var(--min-font-size)); }
.textLayer :is(span, br) { color: transparent; position: absolute; white-space: pre;
  cursor: text; transform-origin: 0% 0%; }
.textLayer > :not(.markedContent), .textLayer .markedContent span:not(.markedContent) {
  --font-height: 0; font-size: calc(var(--text-scale-factor) * var(--font-height));
  --scale-x: 1; --rotate: 0deg;
  transform: rotate(var(--rotate)) scaleX(var(--scale-x)) scale(var(--min-font-size-inv)); }
.textLayer .markedContent { display: contents; }
.textLayer ::selection { background: rgba(0 0 255 / .25); }
.textLayer .endOfContent { display: block; position: absolute; inset: 100% 0 0; user-select: none; }
`

const render = async (page, doc, scale, state) => {
    if (!doc || state.scale === scale) return
    state.scale = scale
    state.task?.cancel()
    const viewport = page.getViewport({ scale })
    const ratio = devicePixelRatio || 1
    const canvas = document.createElement('canvas')
    canvas.width = Math.floor(viewport.width * ratio)
    canvas.height = Math.floor(viewport.height * ratio)
    canvas.style.width = `${viewport.width}px`
    canvas.style.height = `${viewport.height}px`
    state.task = page.render({
        canvas, canvasContext: canvas.getContext('2d'), viewport,
        transform: ratio !== 1 ? [ratio, 0, 0, ratio, 0, 0] : null,
    })
    try { await state.task.promise } catch (e) {
        if (e?.name === 'RenderingCancelledException') return
        throw e
    }
    doc.querySelector('#canvas').replaceChildren(doc.adoptNode(canvas))
    doc.documentElement.style.setProperty('--total-scale-factor', scale)
    const container = doc.querySelector('.textLayer')
    container.replaceChildren()
    await new pdfjsLib.TextLayer({
        textContentSource: page.streamTextContent(), container, viewport,
    }).render()
}

const pageText = async page => {
    const { items } = await page.getTextContent()
    const doc = document.implementation.createHTMLDocument('')
    let line = doc.createElement('p')
    for (const item of items) {
        if (item.str) line.append(item.str)
        if (item.hasEOL) { doc.body.append(line); line = doc.createElement('p') }
    }
    doc.body.append(line)
    return doc
}

export const makePDF = async url => {
    const pdf = await pdfjsLib.getDocument({
        url, isEvalSupported: false,
        cMapUrl: `${dir}cmaps/`, cMapPacked: true,
        standardFontDataUrl: `${dir}standard_fonts/`,
        wasmUrl: `${dir}wasm/`, iccUrl: `${dir}iccs/`,
    }).promise
    const info = (await pdf.getMetadata().catch(() => null))?.info ?? {}

    const resolveDest = async dest => {
        try {
            const d = typeof dest === 'string' ? await pdf.getDestination(dest) : dest
            const ref = d?.[0]
            return ref == null ? null : typeof ref === 'number' ? ref : await pdf.getPageIndex(ref)
        } catch { return null }
    }
    const makeToc = async items => Promise.all((items ?? []).map(async item => {
        const index = await resolveDest(item.dest)
        return {
            label: item.title, href: index == null ? null : String(index),
            subitems: item.items?.length ? await makeToc(item.items) : null,
        }
    }))

    const book = {
        metadata: { title: info.Title, author: info.Author },
        rendition: { layout: 'pre-paginated', spread: 'none' },
        dir: 'ltr',
        toc: await makeToc(await pdf.getOutline().catch(() => null)),
        sections: Array.from({ length: pdf.numPages }, (_, i) => ({
            id: i,
            size: 1500,
            linear: 'yes',
            load: async () => {
                const page = await pdf.getPage(i + 1)
                const { width, height } = page.getViewport({ scale: 1 })
                const src = URL.createObjectURL(new Blob([`<!DOCTYPE html><html><head>
                    <meta charset="utf-8"><meta name="viewport" content="width=${width}, height=${height}">
                    <style>${PAGE_CSS}</style></head><body><div id="canvas"></div>
                    <div class="textLayer"></div></body></html>`], { type: 'text/html' }))
                const state = {}
                return { src, onZoom: ({ doc, scale }) => render(page, doc, scale, state).catch(e => console.warn(e)) }
            },
            createDocument: async () => pageText(await pdf.getPage(i + 1)),
        })),
    }
    book.resolveHref = href => ({ index: Number(href) })
    book.splitTOCHref = href => [href == null ? null : Number(href), null]
    book.getTOCFragment = doc => doc.documentElement
    book.isExternal = () => true
    book.getCover = async () => {
        const page = await pdf.getPage(1)
        const viewport = page.getViewport({ scale: 600 / page.getViewport({ scale: 1 }).width })
        const canvas = document.createElement('canvas')
        canvas.width = viewport.width
        canvas.height = viewport.height
        const ctx = canvas.getContext('2d')
        ctx.fillStyle = '#fff'
        ctx.fillRect(0, 0, canvas.width, canvas.height)
        await page.render({ canvas, canvasContext: ctx, viewport }).promise
        return new Promise(resolve => canvas.toBlob(resolve, 'image/jpeg', 0.85))
    }
    book.destroy = () => pdf.destroy()
    return book
}
