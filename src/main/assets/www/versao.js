// Build do pacote web: o app compara com o do pacote baixado.
var CF_BUILD = 1;
