// Stand-in for the app-exchange wall's ExchangeDataService: holds nothing and fetches nothing.
package com.es.controller;

public class ExchangeDataService {
}
