package uk.jj.shelfmark.lookup

import java.util.Locale
import java.util.regex.Pattern

/**
 * Classification: subject tags -> a `Main / Sub / Leaf` path.
 *
 * The rules are kept as data: each line is a label with its terms, parsed at start-up.
 */
object Bisac {

    const val DOCUMENTS = "Documents"
    const val SEP = " / "
    /**
     * classifyTags returns this when nothing fits; depth and isBetter treat it like a blank path.
     */
    const val UNSORTED = "Unsorted"

    /** Top-level sections - BISAC's own categories, normalised. */
    val MAIN: List<String> = listOf(
        "Antiques & Collectibles", "Architecture", "Art", "Bibles", "Biography & Autobiography",
        "Body, Mind & Spirit", "Business & Economics", "Comics & Graphic Novels", "Computers",
        "Cooking", "Crafts & Hobbies", "Design", "Drama", "Education", "Family & Relationships",
        "Fiction", "Foreign Language Study", "Games & Activities", "Gardening", "Health & Fitness",
        "History", "House & Home", "Humor", "Juvenile Fiction", "Juvenile Nonfiction",
        "Language Arts & Disciplines", "Law", "Literary Collections", "Literary Criticism",
        "Mathematics", "Medical", "Music", "Nature", "Performing Arts", "Pets", "Philosophy",
        "Photography", "Poetry", "Political Science", "Psychology", "Reference", "Religion",
        "Science", "Self-Help", "Social Science", "Sports & Recreation", "Study Aids",
        "Technology & Engineering", "Transportation", "Travel", "True Crime",
        "Young Adult Fiction", "Young Adult Nonfiction",
    )
    /**
     * Lowercase keys give normalisePath a case-insensitive lookup.
     */
    private val mainByLower = MAIN.associateBy { it.lowercase() }

    // Longest first, so a longer main section wins over a shorter one that is also a prefix.
    private val mainLongestFirst = MAIN.sortedBy { -it.length }

    // ---- rule engine data (below) ----

    class Rule(rawName: String, keys: List<String>, val subs: List<Rule>) {
        val name: String = rawName.substringBefore("*").trim()
        /**
         * "Name*2.5" gives weight 2.5. A name with no "*", or a weight that does not parse, gets
         * 1.0.
         */
        val weight: Double = rawName.substringAfter("*", "1").trim().toDoubleOrNull() ?: 1.0
        val patterns: List<Regex> = keys.map { k ->
            val anchored = k.endsWith("$")
            val body = k.removeSuffix("$")
            // The left side must not follow a lowercase letter; a key ending in "$" also must not
            // be followed by one. Keys are quoted, so "." or "+" match literally. Only a-z is
            // tested, so subjects must already be lowercase.
            Regex("(?<![a-z])${Pattern.quote(body)}${if (anchored) "(?![a-z])" else ""}")
        }

        /**
         * Counts subjects, not keys: a subject matching several keys of one rule still adds 1.
         */
        fun hits(subjects: List<String>): Int = subjects.count { s -> patterns.any { it.containsMatchIn(s) } }
    }

    /** One rule per line: `Name[*weight]: key, key$ | Sub: keys; Sub: keys`. */
    private fun rules(src: String): List<Rule> = src.trim().lines().filter { it.isNotBlank() }.map { line ->
        val parts = (line.split(" | ") + "")
        val head = parts[0]
        val subPart = parts[1]
        val subs = subPart.split(";").filter { ":" in it }.map { s ->
            Rule(s.substringBefore(":").trim(), s.substringAfter(":", s).split(",").map { it.trim() }.filter { it.isNotEmpty() }, emptyList())
        }
        Rule(head.substringBefore(":").trim(), head.substringAfter(":", head).split(",").map { it.trim() }.filter { it.isNotEmpty() }, subs)
    }

    /**
     * Matches anywhere in a tag, so a whole tag such as "ebooks" or "in library" is discarded.
     * These describe holdings or format, not subject.
     */
    private val NOISE = Regex("accessible book|protected daisy|in library|large type|reading level|nyt:|new york times|overdrive|lending library|internet archive|open library|ebook|e-book|audiobook|translations into|open_syllabus|long now|award:|collectionid|serie:|fictitious character|specimens")

    /**
     * Line order decides score ties. Keys without "$" also match as word prefixes, e.g. "sorcer"
     * hits "sorcerers".
     */
    private val FICTION = rules("""
Science Fiction: science fiction, sci-fi, space opera, extraterrestrial, aliens$, interplanetary, time travel, cyberpunk, dystopia, robots, space ships, space warfare, life on other planets | Space Opera: space opera, space warfare, interplanetary; Time Travel: time travel; Cyberpunk: cyberpunk, hackers, virtual reality; Military: military, space warfare, imaginary wars; Alien Contact: aliens$, extraterrestrial, first contact; Apocalyptic & Post-Apocalyptic: apocalyp, end of the world; Dystopian: dystopia, totalitarian; Steampunk: steampunk; Humorous: humor, humour; Hard Science Fiction: hard science; Space Exploration: space flight, space exploration, colonies
Fantasy: fantasy, magic$, wizards, dragons, elves, sorcer, witches, fairies, imaginary places, quests | Epic: epic, quests, imaginary places, imaginary wars; Urban: urban; Dark Fantasy: dark fantasy; Historical: historical; Humorous: humor, humour; Dragons & Mythical Creatures: dragons, mythical; Paranormal: paranormal, werewol, vampire; Arthurian: arthur; Romance: romance, love stor
Horror: horror, ghost, vampires, zombies, haunted, supernatural, demon, monsters | Occult & Supernatural: occult, supernatural, demon; Ghost: ghost, haunted
Thrillers: thriller, suspense, espionage, spy stor, spies$, conspirac, assassin, terroris, kidnapping, intelligence officers | Espionage: espionage, spy, spies$, intelligence, secret service; Legal: legal$, lawyer, trials; Medical: medical, physician; Military: military, special forces, soldiers; Political: politic, president; Psychological: psychological; Technological: techno, computer; Terrorism: terroris; Crime: crime, criminals; Suspense: suspense
Mystery & Detective: mystery, detective, murder, private investigator, police, whodunit, sleuth | Police Procedural: police; Private Investigators: private investigator; Cozy: cozy; Historical: historical; Hard-Boiled: hard-boiled, noir; Women Sleuths: women detective, women private, women sleuth; Amateur Sleuth: amateur; Traditional: english, british, country house
Crime: crime$, organized crime, gangsters, heist, criminals, mafia, drug traffic
Romance: romance, love stor, man-woman relationships, romantic | Historical: historical, regency, victorian; Contemporary: contemporary; Paranormal: paranormal, vampire; Suspense: suspense; Romantic Comedy: comedy, humor, humour; Regency: regency
Westerns: western stor, westerns$, cowboys, frontier and pioneer, outlaws
War & Military: war stor, world war, military fiction, soldiers, napoleonic wars, naval, vietnam war, civil war, battles
Historical: historical fiction, historical$, history$, middle ages, victorian, tudor, ancient | World War II: 1939-1945, world war ii; World War I: 1914-1918; Medieval: middle ages, medieval; Ancient: ancient, rome$, roman, greece, egypt; Victorian: victorian; Renaissance: renaissance, tudor
Action & Adventure: adventure, action$, treasure, survival, voyages, explorers, pirates
Sea Stories: sea stor, seafaring, sailors, ships$
Fairy Tales, Folk Tales, Legends & Mythology: fairy tales, folklore, folk tales, mythology, legends
Humorous: humorous, humor$, humour, satire, comic$, comedy, wit and humor | Satire: satire
Short Stories (single author): short stories
Classics: classic, english literature, american literature, french literature, russian literature
Literary: literary, domestic fiction, psychological fiction, social life and customs, bildungsroman
Family Life: family life, families, domestic, marriage, mothers, fathers, sisters, brothers
Coming of Age: coming of age, adolescence, growing up
Religious: religious, christian fiction, christian life, faith
Political: political fiction, politic
Sports: sports
Erotica: erotic
LGBTQ+: gay$, lesbian, lgbt, homosexual
Women: women$
""")

    /**
     * These rules have no subs, so juvenile fiction paths never go past two segments.
     */
    private val JUVENILE = rules("""
Fantasy & Magic: fantasy, magic, wizards, witches, dragons, fairies
Animals: animals, dogs, cats$, horses, bears, mice, rabbits, pigs, monkeys
Action & Adventure: adventure, pirates, survival
Science Fiction: science fiction, space, robots, aliens
Mysteries & Detective Stories: mystery, detective
Monsters: monsters
Humorous Stories: humor, humour, funny
School & Education: schools, school stor
Fairy Tales & Folklore: fairy tales, folklore, folk tales
Family: family, brothers, sisters, mothers, fathers, grandparents
Sports & Recreation: sports, football, soccer
Historical: historical
Horror: horror, ghost
Stories in Verse: stories in rhyme, verse$
Bedtime & Dreams: bedtime, sleep
""")

    /**
     * A weight multiplies the hit count. Two biography tags (5.0) outrank four history tags (4.0).
     */
    private val NONFICTION = rules("""
Biography & Autobiography*2.5: biograph, autobiograph, memoir, diaries, correspondence, personal narratives | Military: military, generals, soldiers, admirals; Political: politician, president, prime minister, statesmen; Royalty: royal, queens$, kings$, monarch; Sports: athlete, football, cricket, boxer, sports; Music: musician, singer, composer, rock music; Entertainment & Performing Arts: actor, actress, entertainer, comedian, television, motion picture; Business: businesspeople, businessm, entrepreneur, industrialist; Science & Technology: scientist, physicist, engineer, inventor, mathematician; Literary Figures: authors, novelist, poets; Historical: history; Criminals & Outlaws: criminals, outlaws, gangsters; Adventurers & Explorers: explorer, mountaineer, adventurer
True Crime*2: true crime, murderers, serial murder, murder$, organized crime, criminal investigation, trials, fraud, mafia, impostors, imposture, swindlers, con artists, hoaxes, gangs$, gangsters, mobsters, drug traffic, cartels, underworld, kidnapping, robbery, forgery, criminals | Murder / Serial Killers: serial; Organized Crime: organized crime, mafia, gangs$, gangsters, mobsters, cartels, drug traffic, underworld; Hoaxes & Deceptions: impostors, imposture, swindlers, con artists, hoaxes, fraud, forgery; Murder: murder
History: history, world war, civilization, antiquities, campaigns, battles, revolution, empire, military art and science | Military / Strategy: military art and science, strategy; Military / World War II: 1939-1945, world war ii; Military / World War I: 1914-1918, world war i$; Europe / Great Britain: great britain, england, british, scotland, wales$, london; United States: united states, american; Ancient: ancient, rome$, roman, greece, greek, egypt; Medieval: middle ages, medieval, crusades; Military: military, battles, campaigns, naval, army; Europe: europe, france, germany, italy, spain; Russia & the Former Soviet Union: russia, soviet; Asia: asia, china, japan, india; Middle East: middle east, israel, iran, iraq, arab; Africa: africa; Modern / 20th Century: 20th century, twentieth century
Science: science$, sciences, physics, chemistry, biology, astronomy, cosmology, evolution, genetics, quantum, relativity, neuroscience, geology, universe | Physics: physics, quantum, relativity; Chemistry: chemistry; Life Sciences / Biology: biology; Life Sciences / Evolution: evolution; Life Sciences / Genetics & Genomics: genetic; Astronomy: astronomy, universe, cosmology, stars$; Space Science: space, astronaut; Earth Sciences: geology, earth; Environmental Science: environment, climat; Life Sciences / Neuroscience: neuroscience, brain
Technology & Engineering: engineering, technology, construction, building, structural, electrical, mechanical, manufacturing, wastewater, sewage, water supply, water treatment, concrete, welding, surveying, robotics, inventions | Civil: civil, structural, bridges, roads; Construction: construction, building, concrete, scaffold; Electrical: electric; Mechanical: mechanical, machinery, engines; Environmental: wastewater, sewage, water supply, water treatment, sanitary; Aeronautics & Astronautics: aeronautic, aerospace, aircraft; Robotics: robot; Health & Safety: safety
Computers: computer, programming, software, internet, artificial intelligence, machine learning, python, javascript, java$, algorithms, linux, databases, web development, data processing, hackers, cyber | Programming: programming, python, javascript, java$, software; Artificial Intelligence: artificial intelligence, machine learning, neural; Security: security, hackers, cyber; Internet: internet, web; Networking: network; Databases: database
Business & Economics: business, economics, management, finance, investing, investments, marketing, entrepreneur, leadership, accounting, money$, capitalism, corporations, success in business, negotiation | Management: management; Finance: finance, banking; Investments & Securities: invest, stocks, securities; Marketing: marketing, advertising; Economics: economics, capitalism, economic; Entrepreneurship: entrepreneur, new business; Leadership: leadership; Personal Finance: personal finance; Negotiating: negotiation
Self-Help: self-help, self help, self-improvement, self-actualization, personal growth, success$, motivation, happiness, habit, self-esteem, conduct of life, self-realization | Personal Growth / Success: success; Personal Growth / Happiness: happiness; Motivational & Inspirational: motivation, inspiration
Health & Fitness: health, fitness, diet, nutrition, exercise, weight loss, yoga, physical fitness, sleep$, longevity, wellness, healing, herbal, massage, pregnancy, alternative medicine | Diet & Nutrition: diet, nutrition, weight loss; Exercise: exercise, fitness; Yoga: yoga; Sleep: sleep$
Cooking: cooking, cookery, cookbook, recipes, baking, food$
Travel: travel, guidebooks, description and travel, voyages and travels, tourism
Religion: religion, christian, theology, islam, buddhis, judaism, spiritual life, church, god$, jesus, hinduism, prayer, faith$ | Christianity: christian, jesus, church; Islam: islam, muslim; Buddhism: buddhis; Judaism: judaism, jewish; Hinduism: hindu; Spirituality: spiritual
Bibles: bible$, bibles
Philosophy: philosophy, ethics$, metaphysics, stoic, logic$, existentialism, epistemology
Psychology: psychology, psychoanaly, cognitive, mental health, psychotherapy, emotions, personality, behavior, behaviour, body language, nonverbal communication, anxiety, depression, memory$, intelligence$
Political Science: politics, political science, government, democracy, international relations, world politics, political, communism, elections, foreign relations
Social Science: sociology, social$, anthropology, culture$, gender, feminism, race relations, social conditions, social problems, ethnology
Nature: nature$, natural history, animals, birds, wildlife, ecology, plants, trees, insects, oceans, zoology, botany
Sports & Recreation: sports, football, soccer, cricket, golf, fishing, cycling, running, boxing, rugby, climbing, mountaineering, tennis, baseball, basketball, martial arts, hunting, camping, hiking
Music: music, musicians, songs, rock music, jazz, opera, guitar, piano
Art: art$, arts$, painting, artists, drawing, sculpture
Humor: humor, humour, jokes, comedy, wit$
Poetry: poetry, poems, verse$
Drama: drama, plays$, tragedies, comedies
Comics & Graphic Novels: comics, graphic novel, comic books, manga, comic strips
Reference: reference, dictionar, encyclopedia, handbooks, almanacs, quotations, manuals, guidebook, field guide
Language Arts & Disciplines: linguistics, grammar, rhetoric, authorship, creative writing, english language, vocabulary, journalism
Foreign Language Study: language study, phrase book, self-instruction, textbooks for foreign speakers
Mathematics: mathematics, algebra, geometry, calculus, statistics, probabilit, number theory
Medical: medicine, medical, surgery, nursing, diseases, anatomy, physicians, pharmacology, cancer, psychiatry
Law: law$, laws$, legislation, courts, jurisprudence, constitutional
Education: education, teaching, schools, learning$, universities, curriculum
Transportation: railroads, railways, automobiles, aviation, ships$, aircraft, motorcycles, locomotives, trains$, airplanes, shipping
Body, Mind & Spirit: occult, astrology, new age, paranormal, parapsychology, meditation, mindfulness, tarot, supernatural, ufo, dreams, dream interpretation, physiognomy, face reading, palmistry, divination, numerology, psychic, chakra, reiki, crystals, witchcraft, spiritualism, reincarnation, feng shui, angels | Dreams: dream; Divination: divination, physiognomy, face reading, palmistry, tarot, numerology; Astrology: astrology; Mindfulness & Meditation: meditation, mindfulness; Parapsychology: parapsychology, psychic, paranormal; Witchcraft: witchcraft; UFOs & Extraterrestrials: ufo
Family & Relationships: parenting, family, marriage, relationships, child rearing, dating, divorce
House & Home: house$, home$, interior decoration, do-it-yourself, diy$, home repair, dwellings
Gardening: gardening, gardens
Crafts & Hobbies: crafts, hobbies, knitting, woodwork, sewing, handicraft, model making, origami, quilting, crochet, pottery
Games & Activities: games, chess, puzzles, gambling, video games, poker, role playing
Pets: pets$, dogs, cats$
Photography: photography, photographs
Architecture: architecture
Design: design$, graphic design, fashion, typography
Antiques & Collectibles: antiques, collectibles, collectors and collecting
Literary Criticism*2: history and criticism, criticism and interpretation, literary criticism, criticism$
Literary Collections: essays, letters$, speeches, anthologies
Performing Arts: film$, films$, cinema, motion pictures, television, theater, theatre, acting, dance
Study Aids: study guides, examinations
""")

    // Tags that mark each class.
    private val FICTION_RE = Regex("""(?<![a-z-])(fiction|novels?|stories|thrillers?|mystery|fantasy)(?![a-z])""")
    /**
     * Excludes tags like "juvenile nonfiction stories" that would otherwise count as fiction
     * through "stories".
     */
    private val NONFIC_RE = Regex("""non-?fiction""")
    private val JUV_FIC = Regex("""juvenile fiction|children's fiction|children's stories|picture books|stories for children""")
    private val JUV_NON = Regex("""juvenile literature|juvenile nonfiction|children's nonfiction|juvenile works""")
    /**
     * Here "$" is a regex end anchor: "young adult" only counts at the end of a tag.
     */
    private val YA_FIC = Regex("""young adult fiction|ya fiction|teen fiction|young adult$|young adult works""")
    private val COMICS = Regex("""graphic novel|comic books|comics|manga""")
    private val TRUE_CRIME = Regex("""true crime""")
    private val BIO = Regex("""biograph|memoir|personal narratives""")

    /**
     * Score is hits times weight, plus 1.5 for a sub whose name holds " / ". So "Military / World
     * War II" with one hit (2.5) beats "Military" with two (2.0). Ties go to the earlier rule in
     * the list; null when no rule hits.
     */
    private fun best(rs: List<Rule>, subjects: List<String>): Pair<Rule, Double>? = rs.map { it to it.hits(subjects) }
        .filter { (_, h) -> h > 0 }
        .map { (r, h) -> r to h * r.weight + if (" / " in r.name) 1.5 else 0.0 }
        .maxByOrNull { it.second }

    /** Narrow path from fetched subject tags alone - the backstop when a source gives us nothing to name a section after. */
    private fun byRules(subjects0: List<String>, title: String, format: String): String? {
        var subjects = subjects0
        val isComic = format == "cbz" || format == "cbr"
        // With no tags, the lowercased title is the only subject; a blank title leaves none.
        if (subjects.isEmpty()) subjects = listOf(title.lowercase()).filter { it.isNotBlank() }
        // cbz/cbr files still get a section when nothing else is known.
        if (subjects.isEmpty()) return if (isComic) "Comics & Graphic Novels / General" else null

        val juvFic = subjects.count { JUV_FIC.containsMatchIn(it) }
        val juvNon = subjects.count { JUV_NON.containsMatchIn(it) }
        val yaFic = subjects.count { YA_FIC.containsMatchIn(it) }
        val fic = subjects.count { FICTION_RE.containsMatchIn(it) && !NONFIC_RE.containsMatchIn(it) }
        val trueCrime = subjects.any { TRUE_CRIME.containsMatchIn(it) }
        val bio = subjects.count { BIO.containsMatchIn(it) }

        // Fiction needs no true-crime tag, at least one fiction tag, biography tags no more than
        // (fic + 1) / 2, and either four fiction tags or a fiction share of at least 12%. With one
        // fiction tag, 8 tags pass (0.125) and 9 do not (0.111); three fiction tags allow at most
        // two biography tags.
        val isFiction = !trueCrime && fic >= 1 && bio * 2 <= fic + 1 && (fic >= 4 || fic.toDouble() / subjects.size >= 0.12)

        // The comics path is taken for cbz/cbr files or two comics tags. There a fiction rule name
        // becomes the leaf, e.g. "Comics & Graphic Novels / Fantasy".
        if (!isComic && subjects.count { COMICS.containsMatchIn(it) } < 2) {
            if (yaFic >= 1 && (isFiction || juvFic >= 1)) {
                val cat = best(FICTION, subjects) ?: return "Young Adult Fiction / General"
                val sub = best(cat.first.subs, subjects)
                return listOfNotNull("Young Adult Fiction", cat.first.name, sub?.first?.name).joinToString(" / ")
            }
            // Juvenile fiction needs two juvenile tags; a single one falls through to plain
            // fiction or nonfiction.
            if (juvFic >= 2) return "Juvenile Fiction / " + (best(JUVENILE, subjects)?.first?.name ?: "General")
            if (isFiction) {
                val cat = best(FICTION, subjects) ?: return "Fiction / General"
                val sub = best(cat.first.subs, subjects)
                return listOfNotNull("Fiction", cat.first.name, sub?.first?.name).joinToString(" / ")
            }
            // With no nonfiction rule hit, null lets classifyTags return UNSORTED.
            val nf = best(NONFICTION, subjects) ?: return if (juvNon >= 1) "Juvenile Nonfiction / General" else null
            val main = nf.first
            // Here the nonfiction main name becomes the sub, e.g. "Juvenile Nonfiction / Science",
            // and its own subs are skipped.
            if (juvNon >= 2) return "Juvenile Nonfiction / " + main.name
            val sub = best(main.subs, subjects)
            // Sub names containing " / " yield three segments, e.g. "History / Military / World
            // War II".
            return listOf(main.name, sub?.first?.name ?: "General").joinToString(" / ")
        }
        val subCat = if (isFiction || isComic) best(FICTION, subjects)?.first?.name else null
        return "Comics & Graphic Novels / " + (subCat ?: "General")
    }

    /**
     * Classifies from the subject tags, then takes the source's own hint instead when it is
     * better than that path or that path is weak.
     */
    fun classify(subjects: List<String>, title: String = "", format: String = "", hints: List<String> = emptyList()): String {
        val auto = classifyTags(subjects, title, format)
        // Without a usable hint the tag path stands. Otherwise the hint replaces it if better, or
        // if the tag path is weak.
        val hint = pickHint(hints) ?: return auto
        return when {
            isBetter(hint, auto) -> hint
            isWeak(auto) -> hint
            else -> auto
        }
    }

    private fun classifyTags(subjects: List<String>, title: String, format: String): String {
        // Lowercasing here is what the rule patterns need. Tags outside 2..80 characters, or
        // matching NOISE, are dropped before any counting.
        val t0 = subjects.map { it.lowercase().trim() }.filter { it.length in 2..80 && !NOISE.containsMatchIn(it) }
        // Duplicates are removed so a repeated tag cannot inflate hit counts or the fiction share.
        var t = t0.distinct()
        val isComic = format == "cbz" || format == "cbr"

        // Any true-crime tag wins, checked before the source's own BISAC-like tags.
        if (t.any { TRUE_CRIME.containsMatchIn(it) }) {
            // first{} throws unless NONFICTION keeps a line named "True Crime"; the "*2" suffix is
            // stripped from the name, so the match still works.
            val sub = best(NONFICTION.first { it.name == "True Crime" }.subs, t)
            return listOf("True Crime", sub?.first?.name ?: "General").joinToString(" / ")
        }

        // Prefer the source's own BISAC-like tags, grouped by main section.
        val native = t.mapNotNull { parseBisacLike(it) }.filter { it.size > 1 && it[1] != "General" }
        // Comic formats ignore source sections and go straight to the rule engine.
        if (native.isNotEmpty() && !isComic) {
            val groups = LinkedHashMap<String, MutableList<List<String>>>()
            for (p in native) groups.getOrPut(p[0]) { mutableListOf() }.add(p)
            val yaFic = t.count { YA_FIC.containsMatchIn(it) }
            val juvFic = t.count { JUV_FIC.containsMatchIn(it) }
            var mainLabel = "Fiction"
            when {
                // Young Adult wins whenever any fiction group exists and at least one tag is YA.
                // It is checked before juvenile, which needs two juvenile tags.
                groups.keys.any { it.endsWith("Fiction") } && yaFic >= 1 -> mainLabel = "Young Adult Fiction"
                "Juvenile Fiction" in groups && juvFic >= 2 -> mainLabel = "Juvenile Fiction"
                "Fiction" in groups -> mainLabel = "Fiction"
                "Biography & Autobiography" in groups -> mainLabel = "Biography & Autobiography"
                else -> mainLabel = groups.maxBy { it.value.size }.key
            }
            // Only the Young Adult case can pick a label that is not a group key. It then pools
            // every group ending in "Fiction", and the guarding condition ensures there is at
            // least one.
            val decided = groups[mainLabel] ?: groups.keys.filter { it.endsWith("Fiction") }.flatMap { groups[it]!! }
            val subject = decided.groupingBy { it[1] }.eachCount().maxBy { it.value }.key
            // A leaf comes only from tags under the winning subject; a fourth parsed segment is
            // never used.
            val kept = decided.filter { it[1] == subject && it.size > 2 && it[2] != "General" }
            val leaf = kept.groupingBy { it[2] }.eachCount().maxByOrNull { it.value }?.key
            return listOfNotNull(mainLabel, subject, leaf).joinToString(" / ")
        }

        return byRules(t, title, format) ?: UNSORTED
    }

    // ------------------------------ depth comparison --------------------------

    /** Number of ` / ` segments; a blank or Unsorted path is depth 0. */
    fun depth(path: String): Int = if (path.isBlank() || path == UNSORTED) 0 else path.split(" / ").size

    /**
     * A path with no separator is its own main section.
     */
    fun main(path: String): String = path.substringBefore(" / ")

    /**
     * True when the candidate path should replace the current one.
     *
     * Within the same main section the candidate must be deeper, or placed where the current
     * one is not; across main sections it must not be unplaced while the current one is placed.
     * A path is unplaced when it is only a main section or ends in ` / General`.
     */
    fun isBetter(candidate: String, current: String): Boolean {
        // Any candidate replaces a blank or unsorted path.
        if (current.isBlank() || current == UNSORTED) return true
        val unplaced = { p: String -> p.endsWith(" / General") || depth(p) == 1 }
        return if (main(candidate) == main(current)) {
            // Same main section: "Fiction / Fantasy" replaces "Fiction / General" (equal depth,
            // but placed). It does not replace "Fiction / Fantasy / Epic".
            depth(candidate) > depth(current) || (unplaced(current) && !unplaced(candidate))
        } else {
            // Across main sections a placed candidate always wins; an unplaced one wins only over
            // an unplaced current. "History / General" does not replace "Fiction / Fantasy".
            !unplaced(candidate) || unplaced(current)
        }
    }

    /** Weak: blank, Unsorted, only a main section, or ending in ` / General`. */
    fun isWeak(path: String): Boolean = path.isBlank() || path == UNSORTED || depth(path) <= 1 || path.endsWith(" / General")

    // Short words stay lowercase, except as the first word.
    private val SMALL = setOf("and", "of", "the", "in", "for", "to", "a", "an", "on", "at", "by", "with")
    /**
     * "lgbtq+" keeps its plus because words split on whitespace only.
     */
    private val UPPER = setOf("ii", "iii", "iv", "vi", "vii", "viii", "ix", "xi", "usa", "uk", "lgbt", "lgbtq+", "lgbtq", "diy", "ya", "ufo", "ufos", "wwii")
    /**
     * Lowercase, because they are matched against the lowercased tag.
     */
    private val COMMA_NAMES = listOf("fairy tales, folk tales, legends & mythology", "body, mind & spirit")

    // ------------------------------ public helpers ---------------------------

    /** The main section plus up to three title-cased segments - or null if the main section is unknown. */
    fun normalisePath(raw: String): String? {
        // Splits on any "/" and drops empty pieces, so "Fiction//Fantasy" gives two parts.
        val parts = raw.split("/").map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.isEmpty()) return null
        // The main section must be in MAIN, ignoring case; the canonical spelling is used.
        val main = mainByLower[parts[0].lowercase()] ?: return null
        val rest = parts.drop(1).map { titleCase(it) }.toMutableList()
        // Trailing "General" segments are trimmed but one is kept. "Fiction / Fantasy / General"
        // becomes "Fiction / Fantasy", while "Fiction / General" stays. Trimming happens before
        // the cut to three segments.
        while (rest.size > 1 && rest.last() == "General") rest.removeAt(rest.size - 1)
        return (listOf(main) + rest.take(3)).joinToString(" / ")
    }

    /** The source's own stated section, if it's both well-formed and in our vocabulary. */
    fun pickHint(hints: List<String>): String? {
        val normalised = hints.mapNotNull { normalisePath(it) }
        // Prefers the first hint that goes beyond a main section, then the deepest hint sharing
        // its main section. sameMain always contains the hint itself.
        val hint = normalised.firstOrNull { depth(it) > 1 } ?: normalised.firstOrNull() ?: return null
        val sameMain = normalised.filter { main(it) == main(hint) }
        return sameMain.maxByOrNull { depth(it) } ?: hint
    }

    // Main section plus up to three segments from a BISAC-like comma phrase, or null.
    private fun parseBisacLike(tag: String): List<String>? {
        // LCSH-style " -- " and path-style " / " are turned into ", ". So "fiction / fantasy /
        // epic" parses the same as "fiction, fantasy, epic".
        var t = tag.lowercase().trim().replace(" -- ", ", ").replace(" / ", ", ")
        for (main in mainLongestFirst) {
            val m = main.lowercase()
            if (t == m) return listOf(main)
            if (t.startsWith("$m, ")) {
                t = t.removePrefix("$m, ")
                // These names contain ", " themselves, so they are kept whole instead of split.
                // The remainder starts with ", ", which leaves an empty first piece that the blank
                // filter drops.
                val comboBase = COMMA_NAMES.firstOrNull { t.startsWith(it) }
                val rest = if (comboBase != null) listOf(comboBase) + t.removePrefix(comboBase).split(", ").filter { it.isNotBlank() } else t.split(", ")
                if (rest.size > 3) return null
                // A segment is rejected if it is over 48 characters or holds a digit, unless it
                // mentions a century or a world war. "history, modern, 20th century" passes;
                // "history, 1939-1945" is rejected.
                for (x in rest) if (x.length > 48 || (x.any { it.isDigit() } && "century" !in x && "world war" !in x)) return null
                return listOf(main) + rest.map { titleCase(it) }
            }
        }
        return null
    }

    fun titleCase(s: String): String {
        val words = s.trim().split(Regex("\\s+"))
        return words.mapIndexed { i, w ->
            val lo = w.lowercase()
            when {
                // The upper-case set is checked before the small-word set. The first word is
                // capitalised even if it is small.
                lo in UPPER -> lo.uppercase()
                i > 0 && lo in SMALL -> lo
                else -> lo.split("-").joinToString("-") { p -> p.replaceFirstChar { c -> c.titlecase(Locale.ROOT) } }
            }
        }.joinToString(" ")
    }
}
