package com.melririx.message.view.base

/** A screen that a view model drives. */
interface BaseView

/** The conversation screens' host; its view model does not call back into it. */
interface ThreadContainerView : BaseView
