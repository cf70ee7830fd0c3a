package com.velnerio.desktop.sales

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.velnerio.core.server.ServerResult

import org.jetbrains.skia.Image

/** 결과를 Ok 로 보고 담긴 바이트를 이미지로 디코딩. */
internal fun decodeScanImage(r: ServerResult<ByteArray>): ImageBitmap =
    Image.makeFromEncoded((r as ServerResult.Ok).value).toComposeImageBitmap()
