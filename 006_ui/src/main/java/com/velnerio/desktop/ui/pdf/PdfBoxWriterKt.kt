package com.velnerio.desktop.ui.pdf
