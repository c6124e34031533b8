package com.tordabex.ui.detail;

import com.tordabex.ui.ScreenView;

// Implemented by fragments that can be loaded by DetailLoaders
public interface DetailView extends ScreenView {
}
