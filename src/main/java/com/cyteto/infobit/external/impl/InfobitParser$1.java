package com.cyteto.infobit.external.impl;

class InfobitParser$1
{
}
