package com.velnerio.desktop.admin

import com.velnerio.feature.inventory.server.WireCategory

/** 재고 카테고리 한 개: 코드는 고정, 이름·설명·순서를 바꾼다. 재고 화면이 받는 카테고리와 같은 것. */
typealias CategoryItem = WireCategory
