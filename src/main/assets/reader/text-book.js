// Plain text and RTF files become HTML sections, shaped as a foliate-js book so that the same
// view pages, searches, reads aloud and annotates them.

const escape = s => s.replace(/[&<>"]/g, c => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;' })[c])

// Lines such as "Chapter 12", "PART TWO" or "IV." start a new section and a contents entry.
const HEADING = /^(chapter|part|book|section|prologue|epilogue|preface|introduction|kapitel|chapitre|cap[ií]tulo|capitolo)\b.{0,60}$|^[IVXLC]{1,7}\.?$/i
// Sections are kept small enough for the paginator to lay out quickly.
const MAX_SECTION = 150_000

const decode = bytes => {
    if (bytes[0] === 0xff && bytes[1] === 0xfe) return new TextDecoder('utf-16le').decode(bytes)
    if (bytes[0] === 0xfe && bytes[1] === 0xff) return new TextDecoder('utf-16be').decode(bytes)
    try { return new TextDecoder('utf-8', { fatal: true }).decode(bytes) }
    catch { return new TextDecoder('windows-1252').decode(bytes) }
}

// Paragraphs are separated by blank lines when the text has them (hard-wrapped lines inside a
// paragraph are joined); otherwise every line is a paragraph.
const textBlocks = text => {
    text = text.replace(/\r\n?/g, '\n').trim()
    const chunks = text.split(/\n[ \t]*\n+/)
    const wrapped = chunks.length > 1 && chunks.some(c => c.includes('\n'))
    const paras = wrapped ? chunks.map(c => c.replace(/\s*\n\s*/g, ' ')) : text.split('\n')
    return paras.map(p => p.trim()).filter(p => p).map(p => HEADING.test(p)
        ? { heading: p, html: `<h2>${escape(p)}</h2>` }
        : { html: `<p>${escape(p)}</p>`, size: p.length })
}

const loadScript = src => new Promise((resolve, reject) => {
    const s = document.createElement('script')
    s.src = src
    s.onload = resolve
    s.onerror = () => reject(new Error(`Could not load ${src}`))
    document.head.append(s)
})

const rtfBlocks = async bytes => {
    const dir = new URL('./vendor/rtf.js/dist/', import.meta.url).href
    if (!globalThis.RTFJS) for (const name of ['WMFJS', 'EMFJS', 'RTFJS'])
        await loadScript(`${dir}${name}.bundle.min.js`)
    for (const lib of ['RTFJS', 'WMFJS', 'EMFJS']) globalThis[lib].loggingEnabled(false)
    const doc = new globalThis.RTFJS.Document(bytes.buffer, {})
    const elements = await doc.render()
    const title = doc.metadata()?.title
    return {
        title,
        blocks: elements.map(el => {
            const text = el.textContent.trim()
            return HEADING.test(text) ? { heading: text, html: `<h2>${escape(text)}</h2>` }
                : { html: el.outerHTML, size: text.length + 1 }
        }),
    }
}

const page = (title, body) => `<!DOCTYPE html><html><head><meta charset="utf-8"><title>${
    escape(title)}</title></head><body>${body}</body></html>`

export const makeTextBook = async (file, format) => {
    const bytes = new Uint8Array(await file.arrayBuffer())
    const name = file.name.replace(/\.[^.]*$/, '')
    const { blocks, title } = format === 'rtf' ? await rtfBlocks(bytes)
        : { blocks: textBlocks(decode(bytes)) }

    // Cut into sections at headings, and inside long stretches without one.
    const parts = []
    let cur = null
    for (const b of blocks) {
        if (!cur || b.heading && cur.size > 0 || cur.size > MAX_SECTION)
            parts.push(cur = { html: [], size: 0, heading: b.heading })
        cur.html.push(b.html)
        cur.size += b.size ?? b.heading.length
    }
    if (!parts.length) parts.push({ html: ['<p></p>'], size: 1 })

    const urls = new Map()
    const book = {
        metadata: { title: title || name },
        sections: parts.map((p, i) => {
            const html = page(title || name, p.html.join('\n'))
            return {
                id: `s${i}`,
                size: p.size,
                linear: 'yes',
                load: () => urls.get(i) ?? urls.set(i, URL.createObjectURL(
                    new Blob([html], { type: 'text/html' }))).get(i),
                unload: () => { URL.revokeObjectURL(urls.get(i)); urls.delete(i) },
                createDocument: () => new DOMParser().parseFromString(html, 'text/html'),
            }
        }),
        toc: parts.flatMap((p, i) => p.heading ? [{ label: p.heading, href: `s${i}` }] : []),
    }
    book.resolveHref = href => {
        const [id, frag] = href.split('#')
        const index = book.sections.findIndex(s => s.id === id)
        return index < 0 ? null : { index, anchor: doc => frag ? doc.getElementById(frag) : 0 }
    }
    book.splitTOCHref = href => href?.split('#') ?? []
    book.getTOCFragment = (doc, id) => doc.getElementById(id)
    book.isExternal = href => /^(?!blob:)\w+:/i.test(href)
    book.destroy = () => { for (const url of urls.values()) URL.revokeObjectURL(url) }
    return book
}
