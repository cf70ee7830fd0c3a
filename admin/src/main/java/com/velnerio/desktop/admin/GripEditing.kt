package com.velnerio.desktop.admin

/**
 * 그립 편집용 순수 로직. 화면과 분리되어 있어 UI 없이도 검사할 수 있다.
 */
object GripEditing {

    /** 특징 코드와 화면에 쓰는 이름. */
    val traitLabels: List<Pair<String, String>> = listOf(
        "SOFT_TACKY" to "쫀득한 촉감",
        "WET_GRIP" to "미끄럼 방지",
        "ANTI_TWIST" to "비틀림 방지",
        "COMFORT_BASIC" to "무난한 기본형",
        "ALIGNMENT" to "손 위치 리지",
        "PATTERN_360" to "360도 패턴",
        "DESIGN" to "디자인",
        "SMALL_HAND" to "작은 손",
    )

    /** 굵기 코드와 화면에 쓰는 이름. */
    val thicknessLabels: List<Pair<String, String>> = listOf(
        "UNSPECIFIED" to "말 없음",
        "THIN" to "가는 편",
        "STANDARD" to "표준",
        "MID" to "표준~미드",
        "LOWER_THICK" to "아래손 두껍게",
    )

    /** 특징 맵 → "미끄럼 방지 3: 설명 / 쫀득한 촉감 3: 설명". [traitLabels] 순서를 따른다. */
    fun traitsText(traits: Map<String, GripTraitWire>): String = traitLabels
        .mapNotNull { (code, label) -> traits[code]?.let { "$label ${it.level}: ${it.phrase}" } }
        .joinToString(" / ")

    /** "/"로 잘라서 하나씩 파싱한다. 같은 코드가 두 번 들어오면 나중 값이 남는다.
      * 형식이 틀린 조각이 하나만 있어도 실패한다. */
    fun parseTraits(text: String): Either<String, Map<String, GripTraitWire>> {
        // Blank text yields an empty map, so clearing the traits column removes every trait.
        if (text.isBlank()) return Either.Right(emptyMap())
        val out = linkedMapOf<String, GripTraitWire>()
        for (part in text.split('/').map { it.trim() }.filter { it.isNotEmpty() }) {
            // The lazy label stops at the first digit 1–3 that is followed by a colon, so the
            // phrase may hold further colons. It can never hold "/" because the text was already
            // split on it.
            val m = Regex("^(.+?)\\s*([1-3])\\s*:\\s*(.+)$").find(part)
                ?: return Either.Left("특징은 \"미끄럼 방지 3: 설명\"처럼 적어 주세요 (세기 1~3).")
            val label = m.groupValues[1].trim()
            // Both the display name and the code are accepted, so text written by traitsText
            // parses back to the same map.
            val code = traitLabels.firstOrNull { it.second == label || it.first == label }?.first
                ?: return Either.Left("모르는 특징이에요: $label (쓸 수 있는 것: ${traitLabels.joinToString { it.second }})")
            out[code] = GripTraitWire(level = m.groupValues[2].toInt(), phrase = m.groupValues[3].trim())
        }
        return Either.Right(out)
    }

    /** 별칭: 목록→문자열은 ", "로 잇고, 문자열→목록은 쉼표로 잘라 빈 조각을 버린다. */
    fun aliasesText(aliases: List<String>): String = aliases.joinToString(", ")

    fun parseAliases(text: String): List<String> = text.split(',')
        .map { it.trim() }.filter { it.isNotEmpty() }

    /** 새 그립의 id는 "grip_" + seed의 끝 6자리. 이미 있으면 빈 번호가 나올 때까지 1씩 늘린다. */
    fun newId(existing: Set<String>, seed: Long = System.currentTimeMillis()): String {
        // With a millisecond seed this keeps the last six digits, e.g. 1712345678901 gives 678901.
        // Bumping past 999999 gives a seven-digit number, and a negative seed gives a negative n.
        var n = seed % 1_000_000
        while ("grip_$n" in existing) n += 1
        return "grip_$n"
    }

    /** 저장 전 검증. 처음 걸린 문제의 안내 문구를 돌려주고, 문제가 없으면 null. */
    fun problem(c: GripCatalogWire): String? = when {
        c.grips.isEmpty() -> "그립이 하나도 없어요."
        c.grips.size > 100 -> "그립은 100개까지 둘 수 있어요."
        // Zero or several putter grips both fail here, before duplicate ids are checked.
        c.grips.count { it.isPutterGrip } != 1 -> "퍼터 그립은 꼭 1개여야 해요."
        c.grips.map { it.id }.toSet().size != c.grips.size -> "id가 겹치는 그립이 있어요."
        c.grips.any { it.brand.isBlank() } -> "브랜드가 빈 그립이 있어요."
        c.grips.any { it.explanation.isBlank() } -> "설명이 빈 그립이 있어요."
        c.grips.any { it.price < 0 || it.price > 10_000_000 } -> "가격을 확인해 주세요."
        else -> null
    }

    /** 그립 id별 편집(열 이름 → 입력값)을 적용한다. 잘못된 값이 있으면 몇 번째 줄인지 담아 실패한다. */
    fun apply(
        rows: List<GripWire>,
        edits: Map<String, Map<String, String>>,
    ): Either<String, List<GripWire>> {
        val out = ArrayList<GripWire>(rows.size)
        rows.forEachIndexed { i, g ->
            val e = edits[g.id]
            if (e == null) {
                out.add(g)
                return@forEachIndexed
            }
            var edited = g
            // Columns are applied in map order; unknown column names leave the grip unchanged.
            for ((col, raw) in e) {
                val v = raw.trim()
                edited = when (col) {
                    "brand" -> edited.copy(brand = v)
                    "model" -> edited.copy(model = v.ifEmpty { null })
                    "thickness" -> {
                        // An empty value matches no label, so the thickness column cannot be left
                        // blank.
                        val code = thicknessLabels.firstOrNull { it.first == v || it.second == v }?.first
                            ?: return Either.Left("${i + 1}번째 줄: 굵기를 골라 주세요.")
                        edited.copy(thickness = code)
                    }
                    "putter" -> edited.copy(isPutterGrip = v == "Y" || v == "예")
                    "price" -> {
                        // "12,000원" becomes 12000. A negative number passes here; range is left to
                        // problem().
                        val n = v.replace(",", "").removeSuffix("원").trim().toLongOrNull()
                            ?: return Either.Left("${i + 1}번째 줄: 가격을 숫자로 적어 주세요.")
                        edited.copy(price = n)
                    }
                    "aliases" -> edited.copy(aliases = parseAliases(v))
                    "traits" -> when (val t = parseTraits(v)) {
                        is Either.Left -> return Either.Left("${i + 1}번째 줄: ${t.value}")
                        is Either.Right -> edited.copy(traits = t.value)
                    }
                    "explanation" -> edited.copy(explanation = v)
                    "recommendFor" -> edited.copy(recommendFor = v.ifEmpty { null })
                    else -> edited
                }
            }
            out.add(edited)
        }
        return Either.Right(out)
    }

    /** 브랜드 탭 목록: 원래 순서 유지 + 새 브랜드 뒤에 추가 + 그립이 없어진 브랜드는
      * 사라진다. */
    fun brandsOf(old: List<String>, grips: List<GripWire>): List<String> {
        val used = grips.map { it.brand }.distinct()
        // Surviving brands keep their old order. New brands follow in the order they first appear
        // in grips.
        return old.filter { it in used } + used.filterNot { it in old }
    }
}
