<#include "rechargeresult.ftlh">
